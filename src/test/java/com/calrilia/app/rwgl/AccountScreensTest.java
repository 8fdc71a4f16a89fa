package com.calrilia.app.rwgl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.utils.SharedUtil;
import com.calrilia.app.rwgl.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, passwords, about, login, WeChat, agreement. */
public class AccountScreensTest extends AppCase {

    /** Waits for an activity of class c to be started (others started meanwhile are skipped). */
    static Intent started(Activity a, Class<?> c) {
        Intent[] found = {null};
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Every screen shows a progress dialog just before it sends, so none shown means nothing sent. */
    static void nothingSent() {
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog);
    }

    static void fillLogin(LoginActivity la, String account, String password) {
        type(la, R.id.et_login_user, account);
        type(la, R.id.et_login_password, password);
        la.findViewById(R.id.btn_login).performClick();
    }

    /** The login screen closed, the token was kept in Consts and SharedUtil, and MainActivity opened. */
    static void loggedIn(LoginActivity la) {
        waitFor(la::isFinishing);
        assertFalse(Consts.token.isEmpty());
        assertEquals(Consts.token, SharedUtil.getString(la, "token"));
        started(la, MainActivity.class);
    }

    /** Logs in through LoginActivity from no session. */
    static void loginWith(String account, String password) {
        Consts.token = "";
        LoginActivity la = start(LoginActivity.class, null);
        fillLogin(la, account, password);
        loggedIn(la);
    }

    /** With the network down, what send does ends in the network error. */
    void failsOffline(Runnable send) {
        offline(() -> {
            send.run();
            ok(alert(NET));
        });
    }

    static MainActivity main() {
        SharedUtil.putBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "wxts", true);
        return start(MainActivity.class, null);
    }

    @Test
    public void profileShowsTheUserInfo() {
        login("13800000001");
        MainActivity main = main();
        waitFor(() -> text(main, R.id.my_xm_tv).equals("张三"));
        assertEquals("13800000001  您好", text(main, R.id.tv_tou_zh));
        assertEquals("男", text(main, R.id.my_xb_tv));
        assertEquals("13800000001", text(main, R.id.my_phone_tv));
    }

    @Test
    public void changePassword() {
        login("13800000001");
        CpasswordActivity cp = start(CpasswordActivity.class, null);
        type(cp, R.id.xgmm_et, "new456");
        type(cp, R.id.xgmm_qr_et, "new456");
        cp.findViewById(R.id.btn_xgmm).performClick();
        ok(alert("密码修改成功！"));
        assertTrue(cp.isFinishing());
        loginWith("13800000001", "new456");
        CpasswordActivity lost = start(CpasswordActivity.class, null);
        type(lost, R.id.xgmm_et, "new789");
        type(lost, R.id.xgmm_qr_et, "new789");
        failsOffline(() -> lost.findViewById(R.id.btn_xgmm).performClick());
    }

    @Test
    public void aboutAndWebPages() {
        login("13800000001");
        MainActivity main = main();
        waitFor(() -> text(main, R.id.my_xm_tv).equals("张三"));
        main.findViewById(R.id.tv_xtgl_gy).performClick();
        GyActivity gy = start(GyActivity.class, started(main, GyActivity.class));
        assertTrue(text(gy, R.id.guanyu_content_tv).startsWith("任务管理平台（rwgl）"));
        gy.findViewById(R.id.yhxy).performClick();
        assertEquals("用户协议", text(start(WebActivity.class, started(gy, WebActivity.class)), R.id.xieyi_title));
        gy.findViewById(R.id.yszc).performClick();
        assertEquals("隐私政策", text(start(WebActivity.class, started(gy, WebActivity.class)), R.id.xieyi_title));
    }

    @Test
    public void logoutClearsTheToken() {
        login("13800000001");
        MainActivity main = main();
        SharedUtil.putString(main, "token", Consts.token);
        main.findViewById(R.id.my_loginout_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出吗？", String.valueOf(shadowOf(confirm).getMessage()));
        ok(confirm);
        started(main, LoginActivity.class);
        assertEquals("", Consts.token);
        assertNull(Consts.getUser());
        assertEquals("", SharedUtil.getString(main, "token"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void login() {
        LoginActivity la = start(LoginActivity.class, null);
        fillLogin(la, "13800000001", "");
        assertEquals(la.getString(R.string.login_ap_not_null), ShadowToast.getTextOfLatestToast());
        nothingSent();
        fillLogin(la, "13800000001", "wrong1");
        ok(alert("账号或密码错误"));
        assertFalse(la.isFinishing());
        fillLogin(la, "13800000001", "abc123");
        loggedIn(la);
        assertEquals("张三", Consts.getUser().get("name").getAsString());
        LoginActivity lost = start(LoginActivity.class, null);
        failsOffline(() -> fillLogin(lost, "13800000001", "abc123"));
    }

    /** WeChat hands its answer to WXEntryActivity; the openId it gets reaches the open LoginActivity. */
    static void wechatAnswers(ActivityController<LoginActivity> login, String code) {
        WXEntryActivity wx = start(WXEntryActivity.class, null);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        wx.onResp(resp);
        Intent i = started(wx, LoginActivity.class);
        assertNotNull(i.getStringExtra("openId"));
        login.newIntent(i);
    }

    @Test
    public void wechatLoginBindsThenLogsInAutomatically() {
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        wechatAnswers(first, "wxcode1");
        ok(alert("该微信尚未绑定账号，请输入账号密码后登录绑定"));
        fillLogin(first.get(), "13800000001", "abc123");
        loggedIn(first.get());
        Consts.token = "";
        ActivityController<LoginActivity> second = Robolectric.buildActivity(LoginActivity.class).setup();
        wechatAnswers(second, "wxcode1");
        loggedIn(second.get());
        assertEquals("13800000001", Consts.getUser().get("account").getAsString());
        ActivityController<LoginActivity> lost = Robolectric.buildActivity(LoginActivity.class).setup();
        wechatAnswers(lost, "wxcode2");
        ok(alert("该微信尚未绑定账号，请输入账号密码后登录绑定"));
        failsOffline(() -> fillLogin(lost.get(), "13800000001", "abc123"));
    }

    @Test
    public void forgotPassword() {
        WjmmActivity w = start(WjmmActivity.class, null);
        type(w, R.id.sj_et, "13800000001");
        type(w, R.id.zjh_et, "310101198505052345");
        type(w, R.id.xmm_et, "new789");
        type(w, R.id.qrmm_et, "new789");
        w.findViewById(R.id.btn_xgmm).performClick();
        ok(alert("手机号与证件号码不匹配"));
        assertFalse(w.isFinishing());
        type(w, R.id.zjh_et, "110101199001011234");
        w.findViewById(R.id.btn_xgmm).performClick();
        ok(alert("密码重置成功，请使用新密码登录"));
        assertTrue(w.isFinishing());
        loginWith("13800000001", "new789");
    }

    @Test
    public void forgotPasswordStopsAtTheFirstBadField() {
        WjmmActivity w = start(WjmmActivity.class, null);
        type(w, R.id.xmm_et, "abc12");
        type(w, R.id.qrmm_et, "new788");
        String[][] steps = {
                {"" + R.id.sj_et, "12800000001", w.getString(R.string.register_sj_null)},
                {"" + R.id.sj_et, "13800000001", "请输入注册证件号!"},
                {"" + R.id.zjh_et, "110101199001011234", w.getString(R.string.register_mm_null)},
                {"" + R.id.xmm_et, "new789", w.getString(R.string.register_qrmm_null)}};
        for (String[] s : steps) {
            type(w, Integer.parseInt(s[0]), s[1]);
            w.findViewById(R.id.btn_xgmm).performClick();
            ok(alert(s[2]));
        }
        nothingSent();
        type(w, R.id.qrmm_et, "new789");
        failsOffline(() -> w.findViewById(R.id.btn_xgmm).performClick());
    }

    @Test
    public void agreementOpensTheMatchingRegistration() {
        Object[][] cases = {{"个人", "个人用户注册协议", RegisterActivity.class},
                {"电商", "电商用户注册协议", RegisterdsActivity.class}, {"公司", "公司注册协议", RegisterqiyeActivity.class}};
        for (Object[] c : cases) {
            AgreementActivity a = start(AgreementActivity.class, new Intent().putExtra("leixing", (String) c[0]));
            assertEquals(c[0] + "协议", text(a, R.id.xieyi_title));
            waitFor(() -> text(a, R.id.xieyi_content_tv).startsWith((String) c[1]));
            a.findViewById(R.id.xieyi_yes_btn).performClick();
            assertEquals(c[0], started(a, (Class<?>) c[2]).getStringExtra("leixing"));
            assertTrue(a.isFinishing());
        }
    }
}
