/*
 * Robolectric tests for the list and detail screens: my tasks and their showcase-picture rules,
 * the showcase upload screen, history, news tabs and search, news detail, introduction and
 * customer service. Lists are checked through rows, which waits for a container to reach a child
 * count, and through the more/no-more text under each paged list. Alerts are read through dialog,
 * which remembers the last one in seen so that each call waits for a newer dialog. Some tests call
 * reseed first; it restarts the server on edited seed data and replaces the server field and
 * Consts.url, so later requests reach the new instance.
 */
package com.calrilia.app.rwgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrilia.app.rwgl.consts.Consts;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StubServer;

/** My tasks, showcase pictures, history, news, news detail, introduction, customer service. */
public class ListScreensTest extends AppCase {

    /**
     * MORE shows while the last page came back full; NO_MORE shows after a short page.
     */
    private static final String NO_MORE = "没有更多了...", MORE = "查看更多\n∨";
    /**
     * Starts null and is compared by identity, so an alert repeating the previous text still needs
     * a new dialog.
     */
    private AlertDialog seen;

    /** The container, once it holds n rows. */
    private static ViewGroup rows(Activity a, int id, int n) {
        ViewGroup g = a.findViewById(id);
        // A wrong expected count makes the wait fail rather than return a partly filled list.
        waitFor(() -> g.getChildCount() == n);
        return g;
    }

    /** Waits until the screen's progress dialog is gone: its request has been answered. */
    private static void answered() {
        // This is valid only right after a tap that opened the screen's progress dialog, which
        // must be the latest dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The message of the next alert dialog (not a progress dialog). */
    private String dialog() {
        // Identity against seen is used, not the message text, so two alerts with the same text
        // are told apart.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != seen
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        seen = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(seen).getMessage().toString();
    }

    @Test
    public void myTasksListTheApplicationsAndOpenTheShowcaseOfAnApprovedOne() {
        login("13800000001");
        MytaskActivity a = open(MytaskActivity.class);
        ViewGroup rows = rows(a, R.id.task_myrw_layout, 3);
        assertEquals("产品说明书翻译 | 编号： | RW20240107 | 类别： | 文案策划 | 待审批", texts(rows.getChildAt(0)));
        assertEquals(NO_MORE, text(a, R.id.task_show_more_tv));
        // Row 1 is the approved application (task 4, receiver 1) that the showcase tests open.
        rows.getChildAt(1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RwimageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("taskId"));
        assertEquals("1", next.getStringExtra("receiverId"));
    }

    @Test
    public void myTasksPageByFiveAndRefuseTheShowcaseWhereTheCodeDoes() throws Exception {
        // reseed rewrites the seed file and restarts the server, so it must come before login.
        reseed("\"已完成\", \"isTaskZhanshi\": 0", "\"已完成\", \"isTaskZhanshi\": 1"); // task 1 wants a showcase
        login("13800000001");
        // Five more applications make eight: a full page of five plus three.
        for (String id : new String[]{"5", "6", "8", "9", "11"}) post("getjiedan", "id", id);
        MytaskActivity a = open(MytaskActivity.class);
        ViewGroup rows = rows(a, R.id.task_myrw_layout, 5);
        assertEquals(MORE, text(a, R.id.task_show_more_tv));
        a.findViewById(R.id.task_show_more_tv).performClick();
        // The more tap appends to the same container, so rows keeps pointing at the full list.
        rows(a, R.id.task_myrw_layout, 8);
        assertEquals(NO_MORE, text(a, R.id.task_show_more_tv));
        rows.getChildAt(2).performClick(); // 店铺推广短视频拍摄: showcase wanted, not yet approved
        assertEquals("您的申请还未通过审批,请通过审批后上传任务证明!", dialog());
        rows.getChildAt(5).performClick(); // 产品说明书翻译: no showcase
        assertEquals("此任务不需要上传任务证明", dialog());
        rows.getChildAt(7).performClick(); // 商品详情页文案撰写: approved, but the task is 已完成
        assertEquals("此流程节点不允许上传或者修改任务证明", dialog());
        // None of the three refusals started the showcase screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The showcase screen of the seeded approved application (task 4), once loaded with n tiles. */
    private static RwimageActivity showcase(int n) {
        RwimageActivity a = open(RwimageActivity.class, "taskId", "4", "receiverId", "1");
        // The counts passed in include the add tile.
        rows(a, R.id.tu_layout, n);
        return a;
    }

    /** Uploads, and closes the screen with the success dialog's OK. */
    private void upload(Activity a) {
        a.findViewById(R.id.upimage_btn).performClick();
        assertEquals("上传成功，请等待审核！", dialog());
        // OK on the success alert finishes the screen, whereas cancelling it leaves the screen
        // open.
        seen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void showcasePicturesArePickedUploadedAndSaved() throws Exception {
        login("13800000001");
        RwimageActivity a = showcase(2); // the saved picture and the add tile
        assertTilesInside(a);
        pick(a, "a.png", "b.png");
        // Saved picture, two picked and the add tile make four.
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.tu_layout)).getChildCount());
        a.findViewById(R.id.upimage_btn).performClick();
        assertEquals("上传成功，请等待审核！", dialog());
        seen.cancel(); // back: the screen stays, and a second tap uploads the two pictures again
        upload(a);
        // Reopened, the screen shows three saved pictures plus the add tile, and the button reads
        // 提交 because approval is still pending.
        assertEquals("提交", text(showcase(4), R.id.upimage_btn));
    }

    @Test
    public void aRemovedSavedPictureIsLeftOutOfTheSave() throws Exception {
        // two saved pictures, the name of the second inside the first one's
        reseed("[\"推广截图.png\"], \"picPaths\": [\"proof1.png\"]",
                "[\"推广截图.png\", \"截图.png\"], \"picPaths\": [\"proof1.png\", \"id1.png\"]");
        login("13800000001");
        // The three tiles are both saved pictures and the add tile.
        RwimageActivity a = showcase(3);
        ((ViewGroup) a.findViewById(R.id.tu_layout)).getChildAt(1).findViewById(R.id.register_image_del).performClick();
        // Tile 1 (截图.png) was deleted; c.png takes its place and keeps the count at three.
        pick(a, "c.png");
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.tu_layout)).getChildCount());
        upload(a);
        showcase(3);
        String saved = post("getTaksZhanshi", "taskId", "4", "receiverId", "1");
        // 截图.png lies inside 推广截图.png, so dropping names by containment would lose the first one
        // too.
        assertTrue(saved, saved.contains("\"picNameList\":[\"推广截图.png\",\"c.png\"]"));
    }

    /** Restarts the stand-in on its seed data with one change. */
    private void reseed(String from, String to) throws Exception {
        // The path is relative, so it resolves against the working directory and tests must run
        // from the module root.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data/data.json")), "UTF-8");
        // Fails early if the seed text changed, instead of restarting silently on unedited data.
        assertTrue(seed.contains(from));
        Path dir = Files.createTempDirectory("seed"), f = dir.resolve("data.json");
        // String.replace changes every occurrence of from, not just the first.
        Files.write(f, seed.replace(from, to).getBytes("UTF-8"));
        // deleteOnExit deletes in reverse order of registration, so the file goes before its
        // directory, which must be empty to be removed.
        dir.toFile().deleteOnExit();
        f.toFile().deleteOnExit();
        server.stop();
        // The property is set only while the server starts and is cleared right after, so it does
        // not affect anything started later.
        System.setProperty("stub.data", dir.toString());
        // Port 0 takes a free port, so the URL changes on each restart.
        server = StubServer.start(0);
        System.clearProperty("stub.data");
        // Consts.url must follow the new URL, or the app keeps calling the stopped server.
        Consts.url = server.url();
    }

    @Test
    public void anApprovedShowcaseIsLocked() throws Exception {
        reseed("\"state\": \"待审核\"", "\"state\": \"已通过\"");
        login("13800000001");
        RwimageActivity a = showcase(2);
        assertEquals("任务展示审批已通过", text(a, R.id.upimage_btn));
        a.findViewById(R.id.upimage_btn).performClick();
        assertEquals("您的任务展示审批已通过,不可修改", dialog());
    }

    @Test
    public void historyListsTheApprovedPaidTasks() throws Exception {
        String approved = "\"status\": \"已审批通过\"}";
        // Adds approved records for tasks 2, 5, 8 and 11 with ids 12, 15, 18 and 21, inserted
        // right after the edited record.
        for (int t : new int[]{2, 5, 8, 11}) approved += ", {\"id\": " + (t + 10) + ", \"taskId\": " + t + ", \"userId\": 1, \"status\": \"已审批通过\"}";
        reseed("\"status\": \"待审批\", \"createTime\": \"2024-04-18 15:20:00\"}", approved); // 7 approved paid tasks
        login("13800000001");
        MylsrwActivity a = open(MylsrwActivity.class);
        ViewGroup rows = rows(a, R.id.task_lsrw_layout, 5);
        assertEquals(MORE, text(a, R.id.lstask_show_more_tv));
        offline(() -> { // page 2 fails on the network, then comes on the next tap
            a.findViewById(R.id.lstask_show_more_tv).performClick();
            // The failed page leaves the rows and the more link as they were.
            answered();
        });
        a.findViewById(R.id.lstask_show_more_tv).performClick();
        answered();
        // Page 2 appends rows 5 and 6 after the first five.
        assertEquals("新品推广图文发布 | 编号： | RW20240104 | 类别： | 推广运营", texts(rows.getChildAt(5)));
        assertEquals("商品详情页文案撰写 | 编号： | RW20240101 | 类别： | 文案策划", texts(rows.getChildAt(6)));
        // History rows hide the task state area.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.home_rw_taskState_layout).getVisibility());
        assertEquals(NO_MORE, text(a, R.id.lstask_show_more_tv));
    }

    @Test
    public void newsTabsPageByFiveAndSearchByTitle() {
        // An empty nr opens the tabs without searching.
        NewsActivity a = open(NewsActivity.class, "nr", "");
        ViewGroup zc = rows(a, R.id.zc_layout, 5);
        assertEquals("跨境电商零售出口税收政策 | 2024-05-06", texts(zc.getChildAt(0)));
        assertEquals(MORE, text(a, R.id.zc_show_more_tv));
        ViewGroup tz = rows(a, R.id.tz_layout, 5); // loaded beside the shown tab
        ((TabLayout) a.findViewById(R.id.tablayout_news_group)).getTabAt(1).select();
        assertEquals(0, tz.getChildCount()); // shown, the tab starts again at page 1
        // Reselecting reloads page 1 into the emptied list.
        rows(a, R.id.tz_layout, 5);
        a.findViewById(R.id.tz_show_more_tv).performClick();
        // Seven notices: a full page plus two.
        rows(a, R.id.tz_layout, 7);
        assertEquals("平台服务升级通知 | 2024-03-03", texts(tz.getChildAt(6)));
        assertEquals(NO_MORE, text(a, R.id.tz_show_more_tv));
        tz.getChildAt(0).performClick();
        // The row's intent carries the notice id as the extra id.
        assertEquals("14", shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        TextView et = a.findViewById(R.id.news_et);
        et.setText("政策");
        a.findViewById(R.id.new_btn).performClick();
        // Results fill a separate list that replaces the view pager while shown. Four matches form
        // a short page, so the list ends on NO_MORE.
        ViewGroup found = rows(a, R.id.news_layout, 4);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.vp_news).getVisibility());
        assertEquals("灵活就业人员个人所得税政策解读 | 2024-03-01", texts(found.getChildAt(3)));
        assertEquals(NO_MORE, text(a, R.id.news_show_more_tv));
        // Clearing the text alone, with no button tap, hides the results and brings the pager
        // back.
        et.setText("");
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vp_news).getVisibility());
    }

    @Test
    public void newsFromTheHomeSearchSearchesAtOnce() {
        // A non-empty nr searches at once.
        NewsActivity a = open(NewsActivity.class, "nr", "通知");
        ViewGroup found = rows(a, R.id.news_layout, 5);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(MORE, text(a, R.id.news_show_more_tv));
        a.findViewById(R.id.news_show_more_tv).performClick();
        waitFor(() -> text(a, R.id.news_show_more_tv).equals(NO_MORE));
        // Page 2 came back empty: the text turns to NO_MORE and the five rows stay.
        assertEquals(5, found.getChildCount());
        type(a, R.id.news_et, "政策"); // a new search starts again at page 1
        a.findViewById(R.id.new_btn).performClick();
        answered();
        assertEquals("跨境电商零售出口税收政策 | 2024-05-06", texts(found.getChildAt(0)));
    }

    @Test
    public void newsDetailShowsTheNoticeOrTheServersMessage() {
        ZxxqActivity a = open(ZxxqActivity.class, "id", "14");
        waitFor(() -> text(a, R.id.title_tv).equals("新版App上线通知"));
        assertEquals("2024-05-10", text(a, R.id.newsTimeStr));
        assertEquals("新版App已上线，请在启动时按提示完成更新。", text(a, R.id.content));
        // An unknown id shows the server's message in an alert.
        open(ZxxqActivity.class, "id", "999");
        assertEquals("该资讯不存在或已删除", dialog());
    }

    @Test
    public void introductionShowsTheIntroText() {
        IntroductionActivity a = open(IntroductionActivity.class);
        waitFor(() -> text(a, R.id.jianjie_content_tv).equals("任务管理平台为灵活就业人员与企业提供任务发布、接单、验收与结算的一站式服务。"));
    }

    /** The URL of Glide 3's request held in the view's tag. */
    private static Object model(View v) throws Exception {
        // The field is private, so reflection is used. getTag must already be set, which is why
        // callers wait for the drawable first.
        Field f = v.getTag().getClass().getDeclaredField("model");
        f.setAccessible(true);
        return f.get(v.getTag());
    }

    @Test
    public void customerServiceShowsItsTextAndBothQrPictures() throws Exception {
        KfActivity a = open(KfActivity.class);
        waitFor(() -> text(a, R.id.kf_content_tv).startsWith("客服电话：400-000-0000"));
        ImageView xcx = a.findViewById(R.id.xcxewm_iv), gzh = a.findViewById(R.id.gzhewm_iv);
        // Both drawables must be set before the tags are read.
        waitFor(() -> xcx.getDrawable() != null && gzh.getDrawable() != null);
        assertEquals(server.url() + "/files/qr_xcx.png", model(xcx));
        assertEquals(server.url() + "/files/qr_gzh.png", model(gzh));
    }
}
