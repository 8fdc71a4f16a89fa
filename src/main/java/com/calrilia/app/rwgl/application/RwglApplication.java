/*
 * Loads the saved token into Consts.token when the process starts, before any activity runs.
 */
package com.calrilia.app.rwgl.application;

import android.app.Application;

import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.utils.SharedUtil;

public class RwglApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Consts.token = SharedUtil.getString(this,"token");
    }
}
