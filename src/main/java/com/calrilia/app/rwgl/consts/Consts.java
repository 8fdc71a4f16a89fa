/*
 * Holds process-wide static state shared across the app: a base address, a table mapping short
 * request keys to server paths, the session token and the current user's JSON. Callers such as
 * EcommerceFragment pass a key like "getDsbs" to NetUtil.netPost rather than a path. All fields
 * are static, so every screen reads and writes the same values, and they live only as long as the
 * process.
 */
package com.calrilia.app.rwgl.consts;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class Consts {

    public static String url = "https://app.example";

    /**
     * Filled once by the static block when the class loads; keys are case-sensitive, and because
     * the map is public and mutable, a later put with an existing key replaces that path for all
     * callers.
     */
    public static Map<String,String> map = new HashMap<>();

    static {
        map.put("login","/rwgl/sys/sysUserExt/loginForWX.do");
        map.put("register","/rwgl/sys/sysUserExt/registerForWX.do");
        map.put("registerQiye","/rwgl/sys/sysOrgExt/registerQiyeForWX.do");
        map.put("SwiperPics","/rwgl/sys/rwglComm/getSwiperPicsForWX.do");
        map.put("ZuixinFabuzhongRwList","/rwgl/task/rwTask/getZuixinFabuzhongRwListForWX.do");
        map.put("ShouyeRwNoticeList","/rwgl/task/rwNotice/getShouyeRwNoticeListForWX.do");
        map.put("jiedanSearch","/rwgl/task/rwTask/getjiedanSearchForWX.do");
        map.put("Mx","/rwgl/task/rwXieyi/getMxForWX.do");
        map.put("FirstRwNotice","/rwgl/task/rwNotice/getFirstRwNoticeForWX.do");
        map.put("ErWeiMaXiaoPicsAPP","/rwgl/sys/rwglComm/getErWeiMaXiaoPicsAPPForWX.do");
        map.put("ApplyRwList","/rwgl/task/rwTaskApply/getApplyRwListForWX.do");
        map.put("YiJiedanAndLishiRwList","/rwgl/task/rwTaskProcess/getYiJiedanAndLishiRwListForWX.do");
        map.put("UserInfo","/rwgl/sys/sysUserExt/getUserInfoForWX.do");
        map.put("logout","/rwgl/sys/sysUserExt/logoutForWX.do");
        map.put("uploadPic","/rwgl/sys/sysUserExt/uploadPicForAppForWX.do");
        map.put("modifyPassword","/rwgl/sys/sysUserExt/modifyPasswordForWX.do");
        map.put("getUserUpdate","/rwgl/sys/sysUserExt/getUserUpdateForWX.do");
        map.put("updateUser","/rwgl/sys/sysUserExt/updateForWX.do");
        map.put("getLiebiaoRwNoticeList","/rwgl/task/rwNotice/getLiebiaoRwNoticeListForWX.do");
        map.put("getZixunSearch","/rwgl/task/rwNotice/getZixunSearchForWX.do");
        map.put("getRwNotice","/rwgl/task/rwNotice/getRwNoticeForWX.do");
        map.put("getjiedan","/rwgl/task/rwTaskApply/getjiedanForWX.do");
        map.put("getDsbs","/rwgl/task/rwDsbs/getDsbsForWX.do");
        map.put("dianshangFaPiao","/rwgl/task/rwDsbs/dianshangFaPiaoForWX.do");
        map.put("getFaPiao","/rwgl/task/rwFpsq/getFaPiaoForWX.do");
        map.put("addFaPiao","/rwgl/task/rwFpsq/addFaPiaoForWX.do");
        map.put("wodefapiaoget","/rwgl/task/rwFpsq/wodefapiaogetForWX.do");
        map.put("getTaksZhanshi","/rwgl/task/rwTaskProcess/getTaksZhanshiForWX.do");
        map.put("saveTaskZhanshiImg","/rwgl/task/rwTaskProcess/saveTaskZhanshiImgForWX.do");
        map.put("wangjimima","/rwgl/sys/sysUserExt/wangjimimaForWX.do");
        map.put("bbgx","/rwgl/sys/rwglComm/getAndroidAPKForWX.do");
        map.put("getAppWxOpenId","/rwgl/sys/rwglComm/getAppWxOpenIdForWX.do");
        map.put("phoneApp_toLoginAuto","/rwgl/sys/sysUserExt/phoneApp_toLoginAutoForWX.do");
        map.put("phoneApp_loginAndBindWx","/rwgl/sys/sysUserExt/phoneApp_loginAndBindWxForWX.do");
    }

    /**
     * Empty until RwglApplication copies the saved value in at startup; EcommerceFragment sends it
     * as the "tokenId" request parameter.
     */
    public static String token = "";

    /**
     * Null until setUser is called; callers such as EcommerceFragment check for null before
     * reading its "ext" object.
     */
    private static JsonObject user = null;

    /**
     * Both branches store the argument as given, so passing null clears the current user.
     */
    public static void setUser(JsonObject j){
        if(j != null){
            user = j;
        }else{
            user = null;
        }
    }

    public static JsonObject getUser(){
        return user;
    }

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Returns a compile-time constant; nothing in this class changes it.
     */
    public static String getAppId() {
        return APP_ID;
    }
}
