/*
 * Builds the home screen. On view creation it wires a grid of shortcut labels and two search boxes
 * to navigation. It then fires three independent POST requests whose JSON replies fill a picture
 * carousel, a list of newest tasks and a list of notices. Every request sends the shared
 * Consts.token as tokenId, and each reply is parsed with Gson and checked for a boolean success
 * field before its array is read; a false success is handed to the hosting MainActivity's
 * responseError. Several handlers cast getActivity() to MainActivity, so the fragment relies on
 * being hosted by that activity.
 */
package com.calrilia.app.rwgl.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calrilia.app.rwgl.AgreementActivity;
import com.calrilia.app.rwgl.IntroductionActivity;
import com.calrilia.app.rwgl.KfActivity;
import com.calrilia.app.rwgl.MainActivity;
import com.calrilia.app.rwgl.MylsrwActivity;
import com.calrilia.app.rwgl.MytaskActivity;
import com.calrilia.app.rwgl.NewsActivity;
import com.calrilia.app.rwgl.R;
import com.calrilia.app.rwgl.ZxxqActivity;
import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.NetUtil;
import com.calrilia.app.rwgl.view.GlideImageLoader;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the one click listener for its shortcut labels and search buttons; onClick dispatches on
 * the tapped view's id.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Carousel looked up in initViews, filled by lunbo and stopped in onDestroy, so it stays null
     * until onCreateView has run.
     */
    private Banner banner;
    /**
     * Containers that get one inflated row per task or notice as replies arrive; rows are appended
     * without clearing what is already there.
     */
    private LinearLayout zxrw_layout;
    private LinearLayout zxzx_layout;
    /**
     * Search boxes whose text is read when a search fires and then cleared.
     */
    private EditText home_rw_serch_tv;
    private EditText home_xw_et;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);
        return view;
    }

    /**
     * Shrinks the top compound drawable to two thirds of its minimum size with truncating integer
     * division. For example, a 90 by 60 drawable gets bounds 0,0,60,40. Index 1 is the top slot in
     * the left, top, right, bottom order, and it must be non-null or setBounds throws. The
     * drawables are set again with setCompoundDrawables, which keeps the bounds just given.
     */
    private void initDrawable(TextView textView) {
        //通过调用getCompoundDrawables()方法获取你定义给TextView的Drawable[]数组
        Drawable[] drawables = textView.getCompoundDrawables();
        //因为TextView有left、top、right、bottom四方位上的Drawable
        //所以这里取index=1，选择定义在top上的Drawable
        //将图片大小设置为原来的2/3
        drawables[1].setBounds(0, 0, drawables[1].getMinimumWidth() * 2 / 3, drawables[1].getMinimumHeight() * 2 / 3);
        //重新设置Drawable，新的大小才能生效
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Looks up and wires every view, then starts the three network loads. Because it runs inside
     * onCreateView, the requests begin before the view is returned.
     */
    private void initViews(View view) {
        banner = view.findViewById(R.id.banner);
        zxrw_layout = view.findViewById(R.id.home_zxrw_layout);
        zxzx_layout = view.findViewById(R.id.home_zxzx_layout);
        TextView home_fb_tv = view.findViewById(R.id.home_fb_tv);
        initDrawable(home_fb_tv);
        home_fb_tv.setOnClickListener(this);
        TextView home_hz_tv = view.findViewById(R.id.home_hz_tv);
        initDrawable(home_hz_tv);
        home_hz_tv.setOnClickListener(this);
        TextView home_jianjie_tv = view.findViewById(R.id.home_jianjie_tv);
        initDrawable(home_jianjie_tv);
        home_jianjie_tv.setOnClickListener(this);

        TextView home_zxrw_more_tv = view.findViewById(R.id.home_zxrw_more_tv);
        home_zxrw_more_tv.setOnClickListener(this);

        TextView home_kf_tv = view.findViewById(R.id.home_kf_tv);
        initDrawable(home_kf_tv);
        home_kf_tv.setOnClickListener(this);

        home_rw_serch_tv = view.findViewById(R.id.home_rw_serch_tv);
        // On the keyboard search action, passes the typed text to MainActivity.openRw and then
        // clears the box. Returning false leaves the event unconsumed.
        home_rw_serch_tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((MainActivity) getActivity()).openRw(home_rw_serch_tv.getText().toString());
                    home_rw_serch_tv.setText("");
                }
                return false;
            }
        });
        Button btn_rw_serch = view.findViewById(R.id.home_rw_serch_btn);
        btn_rw_serch.setOnClickListener(this);

        TextView home_rw_tv = view.findViewById(R.id.home_rw_tv);
        initDrawable(home_rw_tv);
        home_rw_tv.setOnClickListener(this);
        TextView home_lsrw_tv = view.findViewById(R.id.home_lsrw_tv);
        initDrawable(home_lsrw_tv);
        home_lsrw_tv.setOnClickListener(this);
        TextView home_my_tv = view.findViewById(R.id.home_my_tv);
        initDrawable(home_my_tv);
        home_my_tv.setOnClickListener(this);
        TextView home_news_tv = view.findViewById(R.id.home_news_tv);
        initDrawable(home_news_tv);
        home_news_tv.setOnClickListener(this);

        TextView zx_more = view.findViewById(R.id.zx_more);
        zx_more.setOnClickListener(this);

        home_xw_et = view.findViewById(R.id.home_xw_et);
        // Same pattern as the task search, but starts NewsActivity with the typed text in the "nr"
        // extra; the text is read before setText empties it.
        home_xw_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent i = new Intent(getActivity(), NewsActivity.class);
                    i.putExtra("nr", home_xw_et.getText().toString());
                    startActivity(i);
                    home_xw_et.setText("");
                }
                return false;
            }
        });
        Button home_xw_btn = view.findViewById(R.id.home_xw_btn);
        home_xw_btn.setOnClickListener(this);

        // The three requests are independent, so their replies can arrive in any order and each
        // fills only its own part of the screen.
        lunboPost();
        zxrwPost();
        zxzxPost();
    }

    @Override
    public void onClick(View v) {
        // Some ids share a target. home_fb_tv and home_zxrw_more_tv both call openRw with empty
        // text, and home_news_tv and zx_more both open NewsActivity with an empty "nr" extra. The
        // two search buttons pass the typed text instead.
        switch (v.getId()) {
            case R.id.home_fb_tv:
                ((MainActivity) getActivity()).openRw("");
                break;
            case R.id.home_hz_tv:
                Intent i = new Intent(getActivity(), AgreementActivity.class);
                // The "leixing" extra carries the gongsi string resource to AgreementActivity.
                i.putExtra("leixing", getString(R.string.gongsi));
                startActivity(i);
                break;
            case R.id.home_jianjie_tv:
                startActivity(new Intent(getActivity(), IntroductionActivity.class));
                break;
            case R.id.home_zxrw_more_tv:
                ((MainActivity) getActivity()).openRw("");
                break;
            case R.id.home_kf_tv:
                startActivity(new Intent(getActivity(), KfActivity.class));
                break;
            case R.id.home_rw_serch_btn:
                ((MainActivity) getActivity()).openRw(home_rw_serch_tv.getText().toString());
                home_rw_serch_tv.setText("");
                break;
            case R.id.home_rw_tv:
                startActivity(new Intent(getActivity(), MytaskActivity.class));
                break;
            case R.id.home_lsrw_tv:
                startActivity(new Intent(getActivity(), MylsrwActivity.class));
                break;
            case R.id.home_my_tv:
                ((MainActivity) getActivity()).openMy();
                break;
            case R.id.home_news_tv:
                Intent i1 = new Intent(getActivity(), NewsActivity.class);
                i1.putExtra("nr", "");
                startActivity(i1);
                break;
            case R.id.zx_more:
                Intent i2 = new Intent(getActivity(), NewsActivity.class);
                i2.putExtra("nr", "");
                startActivity(i2);
                break;
            case R.id.home_xw_btn:
                Intent i3 = new Intent(getActivity(), NewsActivity.class);
                i3.putExtra("nr", home_xw_et.getText().toString());
                startActivity(i3);
                home_xw_et.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Requests the carousel picture paths and falls back to bundled images whenever the reply
     * can't be used. Success with a non-empty picPaths array shows those strings and returns.
     * success=false goes to responseError and returns without touching the banner. An empty array,
     * a parse or field error caught below, or a network error in onError all end at lunbo(null).
     */
    private void lunboPost() {
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", Consts.token);
        NetUtil.netPost("SwiperPics", params, new StringCallback() {
            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                try {
                    // The cast throws ClassCastException when the reply is not a JSON object, and
                    // the catch turns that into the fallback.
                    JsonObject ob = (JsonObject) parser.parse(result);
                    if (ob != null && !ob.isJsonNull()) {
                        boolean success = ob.get("success").getAsBoolean();
                        if (success) {
                            JsonArray picPaths = ob.get("picPaths").getAsJsonArray();
                            if (picPaths != null) {
                                if (picPaths.size() > 0) {
                                    // Typed as List<Object> because lunbo also fills this list
                                    // with raw resource ids.
                                    List<Object> lun = new ArrayList<>();
                                    for (int i = 0; i < picPaths.size(); i++) {
                                        lun.add(picPaths.get(i).getAsString());
                                    }
                                    lunbo(lun);
                                    return;
                                }
                            }
                        } else {
                            ((MainActivity) getActivity()).responseError(ob);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Reached on an empty array and after any caught exception, so the carousel always
                // gets images in those cases.
                lunbo(null);

            }

            @Override
            public void onError(Throwable e) {
                lunbo(null);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * A null list is replaced by the three bundled raw resources. Each slide shows for 4000 ms.
     * The loader and images are always set, but start is skipped when the activity is gone,
     * finishing or destroyed, since the reply can arrive after the screen has closed.
     */
    private void lunbo(List<Object> images) {
        if (images == null) {
            images = new ArrayList<>();
            images.add(R.raw.lun_1);
            images.add(R.raw.lun_2);
            images.add(R.raw.lun_3);
        }
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        banner.setImages(images);
        //设置轮播时间
        banner.setDelayTime(4000);
        if (getActivity() != null && !getActivity().isFinishing()
                && !getActivity().isDestroyed()) {
            banner.start();
        }
    }

    /**
     * Asks for the latest tasks with pagesize 5 and adds one row per object in rwglList, in array
     * order. An empty array or a network error adds nothing. If parsing fails part-way, the rows
     * already added stay.
     */
    private void zxrwPost() {
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", Consts.token);
        params.put("pagesize", 5);
        NetUtil.netPost("ZuixinFabuzhongRwList", params, new StringCallback() {
            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                try {
                    JsonObject ob = (JsonObject) parser.parse(result);
                    if (ob != null && !ob.isJsonNull()) {
                        boolean success = ob.get("success").getAsBoolean();
                        if (success) {
                            JsonArray rwglList = ob.get("rwglList").getAsJsonArray();
                            if (rwglList != null) {
                                if (rwglList.size() > 0) {
                                    for (int i = 0; i < rwglList.size(); i++) {
                                        JsonObject rwObj = rwglList.get(i).getAsJsonObject();
                                        addZxrwView(rwObj);
                                    }
                                }
                            }
                        } else {
                            ((MainActivity) getActivity()).responseError(ob);
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * Inflates one task row, fills in its name, number and catalog, and picks the state button's
     * style from taskState. Every field read here must be present, or the getAs call throws and
     * the caller's catch ends the loop.
     */
    private void addZxrwView(JsonObject rwObj) {
        // With no parent passed, the row's root layout attributes are not applied while inflating;
        // addView gives it default params.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_rw, null);
        TextView tv = layout.findViewById(R.id.home_rw_taskName);
        tv.setText(rwObj.get("taskName").getAsString());
        int isTaskZhanshi = rwObj.get("isTaskZhanshi").getAsInt();
        // An isTaskZhanshi of 1 colours the name red; any other value keeps the layout's colour.
        if (isTaskZhanshi == 1) {
            tv.setTextColor(getResources().getColor(R.color.red));
        }

        TextView tv_no = layout.findViewById(R.id.home_rw_taskNo);
        tv_no.setText(rwObj.get("taskNo").getAsString());
        TextView home_rw_catalogName = layout.findViewById(R.id.home_rw_catalogName);
        home_rw_catalogName.setText(rwObj.get("catalogName").getAsString());

        TextView home_rw_taskState = layout.findViewById(R.id.home_rw_taskState);
        String taskState = rwObj.get("taskState").getAsString();
        // Three listed taskState values turn the button into an apply action with a click
        // listener. The one finished value gets the completed style, and every other value falls
        // through to the in-progress style with no listener.
        if (taskState.equals("发布中") || taskState.equals("审核任务人员未通过") || taskState.equals("待任务重复处理")) {
            home_rw_taskState.setText("申请");
            home_rw_taskState.setBackground(getResources().getDrawable(R.drawable.shape_rw_ysq_sq));
            home_rw_taskState.setTextColor(getResources().getColor(R.color.rw_sq));

            home_rw_taskState.setOnClickListener(v -> {
                // A logged-in user whose ext.renyuanLeibie equals the listed category gets a
                // dialog through MainActivity.showDialog. Any other user, including a null one,
                // goes to the accept prompt.
                if (Consts.getUser() != null && Consts.getUser().get("ext").getAsJsonObject().get("renyuanLeibie").getAsString().equals("电商客户")) {
                    ((MainActivity) getActivity()).showDialog("电商用户不可接单！", 0);
                } else {
                    // The lambda captures rwObj, so the id is read when the button is tapped.
                    showJiedanDialog(rwObj.get("id").getAsString());
                }
            });
        } else if (taskState.equals("已完成")) {
            home_rw_taskState.setText("已完成");
            home_rw_taskState.setBackground(getResources().getDrawable(R.drawable.shape_rw_ysq_ywc));
            home_rw_taskState.setTextColor(getResources().getColor(R.color.main_text_uncheck));
        } else {
            home_rw_taskState.setText("进行中");
            home_rw_taskState.setBackground(getResources().getDrawable(R.drawable.shape_rw_ysq_jxz));
            home_rw_taskState.setTextColor(getResources().getColor(R.color.rw_jxz));
        }
        zxrw_layout.addView(layout);
    }

    /**
     * Asks for confirmation, and on the positive button passes the task id to
     * MainActivity.jiedanPost before closing. The negative button only closes. The message is set
     * on the built dialog before show.
     */
    public void showJiedanDialog(String id) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).jiedanPost(id);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.setMessage("确定接受此订单吗?");
        dialog.show();
    }

    /**
     * Same request and parsing shape as zxrwPost, but it posts to ShouyeRwNoticeList and appends
     * one notice row per item in rwNoticeList.
     */
    private void zxzxPost() {
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", Consts.token);
        params.put("pagesize", 5);
        NetUtil.netPost("ShouyeRwNoticeList", params, new StringCallback() {
            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                try {
                    JsonObject ob = (JsonObject) parser.parse(result);
                    if (ob != null && !ob.isJsonNull()) {
                        boolean success = ob.get("success").getAsBoolean();
                        if (success) {
                            JsonArray rwNoticeList = ob.get("rwNoticeList").getAsJsonArray();
                            if (rwNoticeList != null) {
                                if (rwNoticeList.size() > 0) {
                                    for (int i = 0; i < rwNoticeList.size(); i++) {
                                        JsonObject zxObj = rwNoticeList.get(i).getAsJsonObject();
                                        addZxzxView(zxObj);
                                    }
                                }
                            }
                        } else {
                            ((MainActivity) getActivity()).responseError(ob);
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * Fills in the title and newsTimeStr. Tapping the row opens ZxxqActivity with the notice's id
     * in the "id" extra, read from the captured object at tap time.
     */
    private void addZxzxView(JsonObject zxObj) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_zx, null);
        TextView tv = layout.findViewById(R.id.home_zx_title);
        tv.setText(zxObj.get("title").getAsString());
        TextView tv_time = layout.findViewById(R.id.home_zx_newsTimeStr);
        tv_time.setText(zxObj.get("newsTimeStr").getAsString());
        layout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ZxxqActivity.class);
            intent.putExtra("id", zxObj.get("id").getAsString());
            startActivity(intent);
        });
        zxzx_layout.addView(layout);
    }

    /**
     * Stops the carousel's automatic paging when the fragment is destroyed; banner comes from
     * initViews, so this expects onCreateView to have run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        banner.stopAutoPlay();
    }
}
