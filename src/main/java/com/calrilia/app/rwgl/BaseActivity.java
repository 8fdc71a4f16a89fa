/*
 * Base class for the app's activities that registers each instance with AppManager on create and
 * unregisters it on destroy, which lets AppManager close every open screen at once. It supplies an
 * alert dialog whose confirm button can send the user back to login or close the current screen,
 * and responseError maps a server error JSON onto that dialog. A single progress dialog per
 * activity is created lazily and shared by setMessage, both progress showDialog overloads and
 * dismissDialog.
 */
package com.calrilia.app.rwgl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

public abstract class BaseActivity extends AppCompatActivity {

    private AlertDialog dialog;

    private ProgressDialog progressDialog;

    /**
     * Registers only after super.onCreate, so AppManager sees the activity once it is created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().finishActivity(this);
    }

    /**
     * Any EditText is cleared first, then the view is made focusable before focus is requested,
     * and the touch-mode pair repeats this for touch input.
     */
    protected void setfocus(View view){
        if(view instanceof EditText){
            ((EditText)view).setText("");
        }
        view.setFocusable(true);
        //获得焦点
        view.requestFocus();
        view.setFocusableInTouchMode(true);
        view.requestFocusFromTouch();
    }

    /**
     * The type argument decides what confirm does after closing the dialog: 1 finishes every
     * registered activity and opens LoginActivity, 2 finishes only this activity, any other value
     * just closes the dialog. Each call replaces the stored dialog reference.
     */
    public void showDialog(String msg, int type) {
        dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (type == 1) {
                                    AppManager.getInstance().finishAllActivity();
                                    Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                } else if (type == 2) {
                                    finish();
                                }
                            }
                        }).create();
        // Removes every occurrence of the fixed prefix, wherever it appears in the message.
        dialog.setMessage(msg.replace("操作失败:",""));
        dialog.show();
    }

    public void responseError(JsonObject json){
        // An errorCode of 10000 takes the login path (type 1); a missing or different code shows a
        // plain dialog (type 0). "message" is read with no null check, so the JSON must contain
        // it.
        if(json.get("errorCode") != null && json.get("errorCode").getAsInt() == 10000){
            //登录丢失
            showDialog(json.get("message").getAsString(),1);
        }else{
            showDialog(json.get("message").getAsString(),0);
        }
    }

    /**
     * Replaces any earlier progress dialog; callers below only invoke this when none exists yet.
     */
    protected void newDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载中，请稍后...");
        progressDialog.setProgressStyle(4);
    }

    protected void setMessage(String msg) {
        if (progressDialog == null) {
            newDialog();
        }
        progressDialog.setMessage(msg);
    }

    protected void showDialog() {
        if (progressDialog == null) {
            newDialog();
        }
        progressDialog.show();
    }

    protected void showDialog(String msg) {
        if (progressDialog == null) {
            newDialog();
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Does nothing if no progress dialog was ever created.
     */
    protected void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
    }

}
