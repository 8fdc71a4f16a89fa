/*
 * Shows a paged task list that either lists the latest tasks or searches tasks by the text in the
 * search box, five rows per request. The search key, the search button and the more label all
 * route through the same check: an empty box calls zxrwPost, and any text calls zxrwSerchPost.
 * Both requests read the shared page field when sent and again when their response arrives, so the
 * field must be set before the call. Each returned task becomes an inflated row from addZxrwView;
 * rows in an open state get a handler that opens showJiedanDialog, which hands the task id to
 * MainActivity.jiedanPost.
 */
package com.calrilia.app.rwgl.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.calrilia.app.rwgl.MainActivity;
import com.calrilia.app.rwgl.R;
import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.NetUtil;

import java.util.HashMap;
import java.util.Map;

public class TaskFragment extends Fragment{

    /**
     * Holds one inflated row per task; a successful page-1 response empties it before adding rows.
     */
    private LinearLayout zxrw_layout;
    private EditText task_serch_et;
    /**
     * Works as both the load-more trigger and the status label. Its text is set from the size of
     * the last successful page.
     */
    private TextView task_show_more_tv;

    /**
     * Last page requested. Every new query resets it to 1, the more label increments it, and a
     * failed request takes a raised page back.
     * Responses read it when they arrive, so page 1 replaces the rows and later pages append.
     */
    private int page = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view){
        zxrw_layout = view.findViewById(R.id.task_zxrw_layout);
        task_serch_et = view.findViewById(R.id.task_serch_et);
        // Runs a fresh search from page 1 when the keyboard's search action fires, using the same
        // empty-or-text choice as the button.
        task_serch_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //判断是否是“搜索”键
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    page = 1;
                    if(task_serch_et.getText().toString().length() == 0){
                        zxrwPost();
                    }else{
                        zxrwSerchPost();
                    }
                }
                // Returning false leaves the action unconsumed, so the input method's default
                // handling still runs after the request is sent.
                return false;
            }
        });
        Button task_serch_btn = view.findViewById(R.id.task_serch_btn);
        // Same as the search action, but also hides the keyboard through MainActivity, since a
        // button tap does not close it.
        task_serch_btn.setOnClickListener(v -> {
            page = 1;
            ((MainActivity) getActivity()).hideInput();
            if(task_serch_et.getText().toString().length() == 0){
                zxrwPost();
            }else{
                zxrwSerchPost();
            }
        });

        task_show_more_tv = view.findViewById(R.id.task_show_more_tv);
        task_show_more_tv.setOnClickListener(v -> {
            // The page is raised before the request because both post methods send the current
            // field value. If the request fails, onError lowers it again.
            page ++;
            if(task_serch_et.getText().toString().length() == 0){
                zxrwPost();
            }else{
                zxrwSerchPost();
            }
        });
        start();
    }

    /**
     * When the fragment is shown again after being hidden, start reloads page 1 so the list
     * matches the text MainActivity currently holds.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            start();
        }
    }

    /**
     * Copies MainActivity.getData() into the search box, so text supplied from elsewhere in the
     * activity decides whether the search or the latest list is loaded. It runs once from
     * initViews and on every unhide.
     */
    private void start(){
        ((MainActivity) getActivity()).hideInput();
        String data = ((MainActivity) getActivity()).getData();
        task_serch_et.setText(data);
        page = 1;
        if(task_serch_et.getText().toString().length() == 0){
            zxrwPost();
        }else{
            zxrwSerchPost();
        }
    }

    /**
     *
     * 搜索任务列表
     */
    private void zxrwSerchPost(){
        // The query carries the token, page and a page size of 5. That size must match the value 5
        // that the response handler compares against to decide whether more pages exist.
        Map<String, Object> map = new HashMap<>();
        map.put("tokenId", Consts.token);
        map.put("page", page);
        map.put("pagesize", 5);
        map.put("search_paymented", "是");
        // The raw box text is sent without trimming, so a box holding only spaces still takes the
        // search path.
        map.put("search_columName", task_serch_et.getText().toString());
        NetUtil.netPost("jiedanSearch", map, new StringCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                JsonObject jo;
                try{
                    // The cast throws for a body whose root is not an object. Like a missing
                    // success or list field, that ends in the catch and leaves the current rows
                    // unchanged.
                    jo = (JsonObject) parser.parse(result);
                    if(jo != null && !jo.isJsonNull()){
                        boolean success = jo.get("success").getAsBoolean();
                        if(success){
                            // Page 1 replaces the list and later pages append. The check reads the
                            // field at arrival time, so another tap made while this request is in
                            // flight changes which branch runs.
                            if(page == 1){
                                zxrw_layout.removeAllViews();
                            }
                            // The search endpoint returns its rows under a different key than the
                            // latest-list endpoint.
                            JsonArray data = jo.get("rwtaskList").getAsJsonArray();
                            if(data != null && data.size()>0){
                                for(int i=0; i<data.size(); i++){
                                    JsonObject rw = data.get(i).getAsJsonObject();
                                    addZxrwView(rw);
                                }
                                // A short page means the server has run out. For example, 3 rows
                                // show the no-more text, while exactly 5 rows show the more text
                                // even if the next page turns out empty; that empty page then sets
                                // no-more.
                                if(data.size()<5){
                                    task_show_more_tv.setText(getString(R.string.no_more));
                                }else{
                                    task_show_more_tv.setText(getString(R.string.ckgd_more));
                                }
                            }else{
                                task_show_more_tv.setText(getString(R.string.no_more));
                            }
                        }else{
                            ((MainActivity) getActivity()).responseError(jo);
                        }

                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(page > 1) page--;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     *
     * 最新任务列表
     */
    private void zxrwPost(){
        // Same request shape as the search call, minus the two search fields.
        Map<String, Object> map = new HashMap<>();
        map.put("tokenId", Consts.token);
        map.put("page", page);
        map.put("pagesize", 5);
        NetUtil.netPost("ZuixinFabuzhongRwList", map, new StringCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                JsonObject jo;
                try{
                    jo = (JsonObject) parser.parse(result);
                    if(jo != null && !jo.isJsonNull()){
                        boolean success = jo.get("success").getAsBoolean();
                        if(success){
                            if(page == 1){
                                zxrw_layout.removeAllViews();
                            }
                            // The latest-list endpoint's row key; apart from this key and the
                            // endpoint name, the handling matches the search response.
                            JsonArray data = jo.get("rwglList").getAsJsonArray();
                            if(data != null && data.size()>0){
                                for(int i=0; i<data.size(); i++){
                                    JsonObject rw = data.get(i).getAsJsonObject();
                                    addZxrwView(rw);
                                }
                                if(data.size()<5){
                                    task_show_more_tv.setText(getString(R.string.no_more));
                                }else{
                                    task_show_more_tv.setText(getString(R.string.ckgd_more));
                                }
                            }else{
                                task_show_more_tv.setText(getString(R.string.no_more));
                            }
                        }else{
                            ((MainActivity) getActivity()).responseError(jo);
                        }

                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(page > 1) page--;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Builds one row from a task object. It runs inside the caller's try, so a missing field
     * throws there and stops the rows that follow from being added.
     */
    private void addZxrwView(JsonObject jo){
        LinearLayout layout= (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_rw, null);
        TextView taskName = layout.findViewById(R.id.home_rw_taskName);
        taskName.setText(jo.get("taskName").getAsString());
        // The name turns red only when the field is present, non-empty and parses to 1.
        if(jo.get("isTaskZhanshi") != null && jo.get("isTaskZhanshi").getAsString().length() > 0 && jo.get("isTaskZhanshi").getAsInt() == 1 ){
            taskName.setTextColor(getResources().getColor(R.color.red));
        }
        TextView taskNo = layout.findViewById(R.id.home_rw_taskNo);
        taskNo.setText(jo.get("taskNo").getAsString());
        TextView catalogName = layout.findViewById(R.id.home_rw_catalogName);
        catalogName.setText(jo.get("catalogName").getAsString());
        TextView taskState = layout.findViewById(R.id.home_rw_taskState);
        String state = jo.get("taskState").getAsString();
        // The task state string picks the row's look. The three listed states get the apply style
        // and a click handler, the completed state gets a plain style, and any other value falls
        // into the in-progress style with no handler.
        if(state.equals("发布中") || state.equals("审核任务人员未通过") ||  state.equals("待任务重复处理")){
            taskState.setText("申请");
            taskState.setBackground(getResources().getDrawable(R.drawable.shape_rw_ysq_sq));
            taskState.setTextColor(getResources().getColor(R.color.rw_sq));
            taskState.setOnClickListener(v -> {
                // When the logged-in user's category matches the listed value, a message dialog is
                // shown instead of the confirmation. With no user, the confirmation opens
                // directly.
                if(Consts.getUser() != null && Consts.getUser().get("ext").getAsJsonObject().get("renyuanLeibie").getAsString().equals("电商客户")){
                    ((MainActivity) getActivity()).showDialog("电商用户不可接单！", 0);
                }else{
                    showJiedanDialog(jo.get("id").getAsString());
                }
            });
        }else if(state.equals("已完成")){
            taskState.setText("已完成");
            taskState.setBackground(getResources().getDrawable(R.drawable.shape_rw_ysq_ywc));
            taskState.setTextColor(getResources().getColor(R.color.main_text_uncheck));
        }else{
            taskState.setText("进行中");
            taskState.setBackground(getResources().getDrawable(R.drawable.shape_rw_ysq_jxz));
            taskState.setTextColor(getResources().getColor(R.color.rw_jxz));
        }
        zxrw_layout.addView(layout);
    }


    /**
     * Asks for confirmation before the task id is passed to MainActivity.jiedanPost. This fragment
     * does not reload the list afterwards, so the row's state label stays as it was.
     */
    public void showJiedanDialog(String id) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).jiedanPost(id);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })

                .create();
        dialog.setMessage("确定接受此订单吗?");
        dialog.show();
    }



}
