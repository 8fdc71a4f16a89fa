/*
 * Shows the signed-in user's profile page and its account actions. On view creation it wires the
 * menu rows and a logout button, then fetches UserInfo. The reply stores the about text in
 * guanyuContent, hands userInfo to Consts.setUser and fills the labels through setData. When the
 * fragment is shown again and Consts holds no user, the fetch is repeated with server errors
 * reported. Logout posts to the server and, on success, clears the token in memory and in shared
 * storage, closes the hosting activity and opens LoginActivity.
 */
package com.calrilia.app.rwgl.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calrilia.app.rwgl.CpasswordActivity;
import com.calrilia.app.rwgl.FpActivity;
import com.calrilia.app.rwgl.GyActivity;
import com.calrilia.app.rwgl.LoginActivity;
import com.calrilia.app.rwgl.MainActivity;
import com.calrilia.app.rwgl.R;
import com.calrilia.app.rwgl.RegisterActivity;
import com.calrilia.app.rwgl.RegisterdsActivity;
import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.NetUtil;
import com.calrilia.app.rwgl.utils.SharedUtil;

import java.util.HashMap;
import java.util.Map;

public class MyFragment extends Fragment {

    private TextView tv_tou_zh;
    private TextView my_xm_tv;
    private TextView my_xb_tv;
    private TextView my_phone_tv;
    private LinearLayout tv_xtgl_wdpw;
    /**
     * About text from the last UserInfo reply; it is null until that reply arrives, and the about
     * row passes whatever it holds.
     */
    private String guanyuContent;
    /**
     * User category copied from ext.renyuanLeibie in setData. It starts empty, so the
     * edit-registration row takes the RegisterActivity branch until data loads.
     */
    private String renyuanLeibie="";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        tv_tou_zh = view.findViewById(R.id.tv_tou_zh);
        my_xm_tv = view.findViewById(R.id.my_xm_tv);
        my_xb_tv = view.findViewById(R.id.my_xb_tv);
        my_phone_tv = view.findViewById(R.id.my_phone_tv);

        tv_xtgl_wdpw = view.findViewById(R.id.tv_xtgl_wdpw);

        LinearLayout tv_xtgl_xgmm = view.findViewById(R.id.tv_xtgl_xgmm);
        tv_xtgl_xgmm.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), CpasswordActivity.class));
        });
        LinearLayout tv_xtgl_gy = view.findViewById(R.id.tv_xtgl_gy);
        tv_xtgl_gy.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), GyActivity.class);
            intent.putExtra("guanyuContent", guanyuContent);
            startActivity(intent);
        });

        LinearLayout tv_xtgl_xgzcxx = view.findViewById(R.id.tv_xtgl_xgzcxx);
        tv_xtgl_xgzcxx.setOnClickListener(v -> {
            // The listed category opens RegisterdsActivity and any other value opens
            // RegisterActivity; both get isxg=true.
            if(renyuanLeibie.equals("电商客户")){
                Intent i = new Intent(getActivity(), RegisterdsActivity.class);
                i.putExtra("isxg", true);
                startActivity(i);
            }else {
                Intent i = new Intent(getActivity(), RegisterActivity.class);
                i.putExtra("isxg", true);
                startActivity(i);
            }
        });
        tv_xtgl_wdpw.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), FpActivity.class));
        });
        Button my_loginout_btn = view.findViewById(R.id.my_loginout_btn);
        my_loginout_btn.setOnClickListener(v -> {
            // Logout runs only from the positive button, and the request is sent before the dialog
            // closes.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginoutPost();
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
            dialog.setMessage("确定退出吗？");
            dialog.show();
        });

        // Argument 0 marks the first load, in which a success=false reply is not passed to
        // responseError.
        userInfoPost(0);

    }

    /**
     * Reads everything from Consts.getUser(). account, name and ext's sex, phone and renyuanLeibie
     * must all be present, or the getAs calls throw. For the listed category the password row is
     * set to GONE.
     */
    private void setData() {
        if (Consts.getUser() != null) {
            String acc = Consts.getUser().get("account").getAsString();
            String yh = acc + "  您好";
            tv_tou_zh.setText(yh);
            my_xm_tv.setText(Consts.getUser().get("name").getAsString());
            JsonObject ext = Consts.getUser().get("ext").getAsJsonObject();
            my_xb_tv.setText(ext.get("sex").getAsString());
            my_phone_tv.setText(ext.get("phone").getAsString());
            renyuanLeibie=ext.get("renyuanLeibie").getAsString();
            if(ext.get("renyuanLeibie").getAsString().equals("电商客户")){
                tv_xtgl_wdpw.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (Consts.getUser() == null) {
                userInfoPost(1);
            }
        }
    }

    /**
     * i chooses error reporting: only a value of 1 sends a success=false reply to
     * MainActivity.responseError.
     */
    private void userInfoPost(Integer i) {
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", Consts.token);
        NetUtil.netPost("UserInfo", params, new StringCallback() {
            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                try {
                    JsonObject ob = (JsonObject) parser.parse(result);
                    if (ob != null && !ob.isJsonNull()) {
                        boolean success = ob.get("success").getAsBoolean();
                        if (success) {
                            JsonObject returnMap = ob.get("returnMap").getAsJsonObject();
                            if (returnMap != null) {
                                guanyuContent = returnMap.get("guanyuContent").getAsString();
                                // setUser must run before setData, because setData reads the user
                                // back from Consts.
                                Consts.setUser(returnMap.get("userInfo").getAsJsonObject());
                                MyFragment.this.setData();
                            }
                        } else {
                            if (i == 1) {
                                ((MainActivity) getActivity()).responseError(ob);
                            }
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
     * On success, empties Consts.token and the cached user and stores an empty "token" through
     * SharedUtil, so memory and storage agree. It then finishes the activity and starts
     * LoginActivity. A failed reply goes to responseError, and a network error does nothing.
     */
    private void loginoutPost() {
        Map<String, Object> params = new HashMap<>();
        params.put("tokenId", Consts.token);
        NetUtil.netPost("logout", params, new StringCallback() {
            @Override
            public void onNext(String result) {
                JsonParser parser = new JsonParser();
                try {
                    JsonObject ob = (JsonObject) parser.parse(result);
                    if (ob != null && !ob.isJsonNull()) {
                        boolean success = ob.get("success").getAsBoolean();
                        if (success) {
                            Consts.token = "";
                            Consts.setUser(null);
                            SharedUtil.putString(getActivity(), "token", "");
                            getActivity().finish();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            startActivity(i);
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
}
