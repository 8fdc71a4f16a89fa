/*
 * Robolectric tests for the main screen: the consent dialog, the update download and install
 * permission, the home, task and e-commerce tabs, taking tasks, and the lost-session path. They
 * also cover the callback order of NetUtil.netPost. start builds MainActivity through its full
 * lifecycle, first storing consent under wxts when asked to. consent, started and taskTab read
 * back what the screen opened or loaded. Tests needing a role call login before start, and several
 * check that a refusal showed no progress dialog, so no request went out.
 */
package com.calrilia.app.rwgl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.FileUtil;
import com.calrilia.app.rwgl.utils.NetUtil;
import com.calrilia.app.rwgl.utils.SharedUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/** MainActivity, its four tabs and the lost session, and their rules. */
public class MainScreenTest extends AppCase {

    private static MainActivity start(boolean agreed) {
        // wxts is the preference the consent button stores; setting it first skips the consent
        // dialog.
        if (agreed) SharedUtil.putBoolean(RuntimeEnvironment.getApplication(), "wxts", true);
        // setup runs create through resume and makes the activity visible, so the first loads are
        // already requested when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Dialog consent(Activity owner) {
        // Dialog contexts wrap the activity, so their base context is compared with owner. The
        // queding button tells the consent dialog apart from other dialogs. Returns null when none
        // is showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == owner
                    && d.findViewById(R.id.queding) != null) return d;
        return null;
    }

    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started; the intent is consumed either way.
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Opens the task tab once its first load has landed; showing it loads page 1 again. */
    private static LinearLayout taskTab(MainActivity m) {
        LinearLayout rows = m.findViewById(R.id.task_zxrw_layout);
        // Page 1 loads during startup, and showing the tab loads it again, so the second wait
        // needs five rows whose first row is a new view.
        waitFor(() -> rows.getChildCount() == 5);
        View first = rows.getChildAt(0);
        m.findViewById(R.id.rb_main_task).performClick();
        waitFor(() -> rows.getChildCount() == 5 && rows.getChildAt(0) != first);
        assertTrue(rows.isShown());
        return rows;
    }

    @Test
    public void startOpensHomeAndAsksConsentUntilAgreed() {
        MainActivity m = start(false);
        // Home is the tab shown first.
        assertTrue(m.findViewById(R.id.home_zxrw_layout).isShown());
        assertFalse(m.findViewById(R.id.task_zxrw_layout).isShown());
        // Quit on the consent dialog finishes the activity.
        consent(m).findViewById(R.id.quit).performClick();
        assertTrue(m.isFinishing());

        m = start(false);
        Dialog d = consent(m);
        TextView value = d.findViewById(R.id.value);
        Spanned t = (Spanned) value.getText();
        String[] titles = {"隐私政策", "用户协议"};
        // Exactly two clickable spans exist, opening the web screen with the privacy policy and
        // user agreement titles, in that order.
        ClickableSpan[] links = t.getSpans(0, t.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(value);
            Intent web = shadowOf(m).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(titles[i], web.getStringExtra("title"));
        }
        // Agreeing hides the dialog and stores wxts, so a later MainActivity shows none.
        d.findViewById(R.id.queding).performClick();
        assertFalse(d.isShowing());
        assertTrue(SharedUtil.getBoolean(m, "wxts", false));
        assertNull(consent(start(false)));
    }

    @Test
    public void newerVersionIsDownloadedThenInstallNeedsPermission() throws Exception {
        MainActivity m = start(true);
        // Startup finds a newer version, downloads it and then asks for the install permission, so
        // awaiting this alert means the download has finished.
        AlertDialog permission = alert("需要打开允许来自此来源，请去设置中开启此权限");
        // The downloaded file must match the server's package byte for byte.
        File apk = new File(FileUtil.getSaveFilePath(m, "downfile"), "xyh.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/rwgl-2.apk")), Files.readAllBytes(apk.toPath()));
        Dialog progress = null;
        // The download dialog is the shown dialog holding update_pb; the last match is kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.update_pb) != null) progress = d;
        ProgressBar bar = progress.findViewById(R.id.update_pb);
        // The bar's max is the file length in bytes; at the end, progress equals it and is shown
        // as 100.00%.
        assertEquals(apk.length(), bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("100.00%", ((TextView) progress.findViewById(R.id.tv_update)).getText().toString());
        assertFalse("progress left open", progress.isShowing());

        ok(permission);
        // OK opens the unknown-sources settings for this package, started for result with request
        // code 221.
        ShadowActivity.IntentForResult settings = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + m.getPackageName(), settings.intent.getDataString());
        assertEquals(221, settings.requestCode);
        // startActivityForResult also queues the intent as a started activity; it is consumed here
        // so the check below sees only later starts.
        assertEquals(settings.intent, shadowOf(m).getNextStartedActivity());
        // back from settings: updatebb's signature check refuses the placeholder, so nothing opens it
        shadowOf(m).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void homeShowsBannerNewestTasksAndNoticesAndShortcuts() throws Exception {
        MainActivity m = start(true);
        LinearLayout tasks = m.findViewById(R.id.home_zxrw_layout), notices = m.findViewById(R.id.home_zxzx_layout);
        View pic = ((ViewGroup) m.findViewById(R.id.banner)).getChildAt(0);
        // The task tab's startup load is awaited too, so it cannot land after the search below.
        waitFor(() -> tasks.getChildCount() == 5 && notices.getChildCount() == 5 && pic.getTag() != null
                && ((LinearLayout) m.findViewById(R.id.task_zxrw_layout)).getChildCount() == 5);
        Field model = pic.getTag().getClass().getDeclaredField("model");
        model.setAccessible(true);
        // The first banner view's request model is the first banner URL.
        assertEquals(server.url() + "/files/banner1.png", model.get(pic.getTag()));
        assertEquals("竞品价格调研 | 编号： | RW20240111 | 类别： | 市场调研 | 申请", texts(tasks.getChildAt(0)));
        assertTrue(texts(tasks.getChildAt(4)).startsWith("产品说明书翻译"));
        assertTrue(texts(notices.getChildAt(0)).startsWith("新版App上线通知"));
        assertTrue(texts(notices.getChildAt(4)).startsWith("实名认证信息核验通知"));

        m.findViewById(R.id.home_news_tv).performClick();
        Intent news = shadowOf(m).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        // An empty nr opens the news screen with no search.
        assertEquals("", news.getStringExtra("nr"));

        ((EditText) m.findViewById(R.id.home_rw_serch_tv)).setText("推广");
        // Home search switches to the task tab, copies the query into its search field and lists
        // the two matches.
        m.findViewById(R.id.home_rw_serch_btn).performClick();
        LinearLayout rows = m.findViewById(R.id.task_zxrw_layout);
        waitFor(() -> rows.getChildCount() == 2);
        assertTrue(rows.isShown());
        assertEquals("推广", text(m, R.id.task_serch_et));
        assertTrue(texts(rows.getChildAt(0)).startsWith("店铺推广短视频拍摄"));
    }

    @Test
    public void takeTaskFromItsRow() {
        login("13800000001");
        MainActivity m = start(true);
        LinearLayout tasks = m.findViewById(R.id.home_zxrw_layout);
        waitFor(() -> tasks.getChildCount() == 5);
        // The state button on row 0 asks for confirmation, and OK sends the take request.
        tasks.getChildAt(0).findViewById(R.id.home_rw_taskState).performClick();
        ok(alert("确定接受此订单吗?"));
        alert("成功接受此订单");
        // Offline, the confirmation still shows, and the send ends on NET.
        offline(() -> {
            tasks.getChildAt(4).findViewById(R.id.home_rw_taskState).performClick();
            ok(alert("确定接受此订单吗?"));
            alert(NET);
        });
    }

    @Test
    public void taskTabListsFivePerPageAndSearches() {
        MainActivity m = start(true);
        LinearLayout rows = taskTab(m);
        assertTrue(texts(rows.getChildAt(0)).startsWith("竞品价格调研"));
        m.findViewById(R.id.task_show_more_tv).performClick();
        // The second page appends five rows.
        waitFor(() -> rows.getChildCount() == 10);
        assertTrue(texts(rows.getChildAt(5)).startsWith("直播间推广助播"));
        EditText et = m.findViewById(R.id.task_serch_et);
        et.setText("推广");
        // The keyboard search action runs the same query as the button.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows.getChildCount() == 2);
        assertTrue(texts(rows.getChildAt(0)).startsWith("店铺推广短视频拍摄"));
        assertTrue(texts(rows.getChildAt(1)).startsWith("新品推广图文发布"));
    }

    @Test
    public void ecommerceTabListsOwnRecordsAndOpensApplication() {
        login("13800000002");
        MainActivity m = start(true);
        m.findViewById(R.id.rb_main_ecommerce).performClick();
        // dsbs_layout exists only once the tab's view is created, hence the null check.
        waitFor(() -> m.findViewById(R.id.dsbs_layout) != null && ((ViewGroup) m.findViewById(R.id.dsbs_layout)).getChildCount() == 2);
        ViewGroup rows = m.findViewById(R.id.dsbs_layout);
        assertEquals("报税所属人 | 李四网店 | 所属月份 | 2024-03 | 经营项目 | 服装零售 | 经营收入 | 15800 | 申请时间 | 2024-04-06 10:15:00 | 备注",
                texts(rows.getChildAt(0)));
        assertTrue(texts(rows.getChildAt(1)).contains("2024-02"));
        // Two rows form a short page, so the list ends.
        assertEquals(m.getString(R.string.no_more), text(m, R.id.dsbs_show_more_tv));
        m.findViewById(R.id.sqdsbs_in_tv).performClick();
        assertEquals(DsbssqActivity.class.getName(), started(m));
    }

    @Test
    public void lostSessionClosesEveryScreenAndOpensLogin() {
        MainActivity m = start(true);
        // A second screen is opened so the test can check that it closes too.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("nr", "")).setup().get();
        // The My tab needs a session; with none, the app shows the expired-login alert.
        m.findViewById(R.id.rb_main_my).performClick();
        ok(alert("登录已失效，请重新登录"));
        // OK finishes every open screen, not only the main one, and starts the login screen.
        assertTrue(m.isFinishing());
        assertTrue(news.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(m));
    }

    // rule: onStart, then onNext or onError, then onCancel last
    @Test
    public void netPostCallsBackInOrder() {
        // post returns the recorded callback names in order.
        assertEquals("start next cancel", post());
        offline(() -> assertEquals("start error cancel", post()));
    }

    private static String post() {
        StringBuilder sb = new StringBuilder();
        NetUtil.netPost("SwiperPics", new HashMap<String, String>(), new StringCallback() {
            public void onStart() { sb.append("start"); }
            public void onNext(String s) { sb.append(" next"); }
            public void onError(Throwable e) { sb.append(" error"); }
            public void onCancel() { sb.append(" cancel"); }
        });
        // cancel comes last on both paths, so ending on it means the call is complete.
        waitFor(() -> sb.toString().endsWith("cancel"));
        return sb.toString();
    }

    // rule: page 1 replaces the rows, a full page keeps "more", a short one ends the list
    @Test
    public void taskListEndsOnShortPageAndNewQueryStartsOver() {
        MainActivity m = start(true);
        LinearLayout rows = taskTab(m);
        // ckgd_more is the more text; no_more ends the list.
        String more = m.getString(R.string.ckgd_more);
        assertEquals(more, text(m, R.id.task_show_more_tv));
        m.findViewById(R.id.task_show_more_tv).performClick();
        waitFor(() -> rows.getChildCount() == 10);
        assertEquals(more, text(m, R.id.task_show_more_tv));
        m.findViewById(R.id.task_show_more_tv).performClick();
        // The third page holds one row (eleven tasks in all), and that short page ends the list.
        waitFor(() -> rows.getChildCount() == 11);
        assertEquals(m.getString(R.string.no_more), text(m, R.id.task_show_more_tv));
        // Searching again with the same empty query starts over at page 1, replacing the eleven
        // rows with five and restoring the more text.
        m.findViewById(R.id.task_serch_btn).performClick();
        waitFor(() -> rows.getChildCount() == 5);
        assertEquals(more, text(m, R.id.task_show_more_tv));
    }

    // rule: 电商客户 may not take tasks (home and task rows; nothing sent), others may not apply for tax
    @Test
    public void ecommerceRefusals() {
        login("13800000002");
        MainActivity m = start(true);
        LinearLayout home = m.findViewById(R.id.home_zxrw_layout);
        waitFor(() -> home.getChildCount() == 5);
        home.getChildAt(0).findViewById(R.id.home_rw_taskState).performClick();
        ok(find("电商用户不可接单！"));
        // The task tab's rows refuse in the same way as the home rows.
        taskTab(m).getChildAt(0).findViewById(R.id.home_rw_taskState).performClick();
        ok(find("电商用户不可接单！"));
        // No confirmation was shown, so the refusal comes before any take request.
        assertNull(find("确定接受此订单吗?"));
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog);

        // The user switches while the screen stays open, and the tab's check uses the current
        // user.
        login("13800000001");
        m.findViewById(R.id.rb_main_ecommerce).performClick();
        waitFor(() -> m.findViewById(R.id.sqdsbs_in_tv) != null);
        m.findViewById(R.id.sqdsbs_in_tv).performClick();
        assertNotNull(find("抱歉！您不是电商用户，不可申请！"));
        // The refusal starts no screen.
        assertNull(started(m));
    }
}
