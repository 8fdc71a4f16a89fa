/*
 * Robolectric tests that drive the registration screens (personal, e-commerce, company), the
 * e-commerce tax application and the invoice screens through their views. They assert the messages
 * the screens show in alert dialogs. Most checks go through click, which taps a button and hands
 * over to answer: answer waits for the next non-progress alert, checks that no progress dialog is
 * still showing, confirms the alert and returns its text. Send flows usually try once inside
 * offline, expecting NET, and then repeat the same tap for the real result. This shows that a
 * failed request leaves the form intact for a retry.
 */
package com.calrilia.app.rwgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.utils.SharedUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Forms, registration and invoices, and the form rules they rest on. */
public class FormScreensTest extends AppCase {

    /** The activity that `from` started, built from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> c) {
        // getNextStartedActivity hands over the queued intent, so successive calls must match the
        // order in which the screen started activities. A null here means the tap started nothing.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The class name is checked before building, so a wrong target fails as a clear mismatch
        // rather than later as a cast error.
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Passing the captured intent lets the new screen read the same extras the tapped screen
        // put in.
        return start(c, i);
    }

    /**
     * Waits for a message dialog, checks that no progress dialog stays open, presses its "确定" and
     * returns the message.
     */
    private static String answer() {
        // ProgressDialog is itself an AlertDialog subclass, so it is excluded explicitly. Without
        // that, the wait would end on the loading spinner instead of the result.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        // This runs after the result alert appears, so a screen that shows its answer but leaves
        // its spinner up fails here.
        for (Dialog p : ShadowDialog.getShownDialogs())
            if (p instanceof ProgressDialog) assertFalse("progress left open", p.isShowing());
        // The latest dialog is read again here; it is the alert the wait accepted, as long as
        // nothing newer opened in between.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String m = shadowOf(d).getMessage().toString();
        // The positive button dismisses the alert and runs whatever the screen attached to it.
        // This is why the register tests can check isFinishing right after click returns.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the alert to close keeps the next click from taking this same alert as its
        // answer.
        waitFor(() -> !d.isShowing());
        return m;
    }

    /**
     * The call returns only once an alert shows, so a button that shows no alert never yields a
     * message.
     */
    private static String click(Activity a, int button) {
        a.findViewById(button).performClick();
        return answer();
    }

    /**
     * Picture tiles live in tu_layout, and the add tile, when shown, is one of its children. An
     * edit with no stored pictures has exactly one child, the add tile.
     */
    private static ViewGroup strip(Activity a) {
        return a.findViewById(R.id.tu_layout);
    }

    /** Fills the personal form (bank rows only where the screen has them) for phone. */
    private static void fill(Activity a, String phone) {
        // These values pass every check that registerFormStopsAtFirstFailingField walks through: a
        // 13-prefixed phone, a matching six-character password, an email with a dotted domain and
        // an 18-character ID ending in X.
        type(a, R.id.register_xm_et, "王小明");
        type(a, R.id.register_sj_et, phone);
        type(a, R.id.register_mm_et, "abc123");
        type(a, R.id.register_qrmm_et, "abc123");
        type(a, R.id.register_email_et, "wxm@example.com");
        type(a, R.id.register_zjhm_et, "11010119950505123X");
        // Screens without the bank-card field skip all three bank rows; only the first row is
        // probed, on the assumption that the three come together.
        if (a.findViewById(R.id.register_yhkh_et) == null) return;
        type(a, R.id.register_yhkh_et, "6222020000000000009");
        type(a, R.id.register_yhkhmc_et, "中国银行");
        type(a, R.id.register_yhkhdz_et, "北京市海淀区1号");
    }

    /** Registers on screen c as the agreement opens it; the new phone then logs in as kind. */
    private void register(Class<? extends Activity> c, String leixing, String phone, String kind) throws Exception {
        // leixing carries the registration kind; after login, the stored renyuanLeibie must equal
        // kind.
        Activity a = open(c, "leixing", leixing);
        fill(a, phone);
        pick(a, "a.png", "b.png", "c.png");
        // Tiles appear after pick returns, so the count is waited for. Three pictures fill these
        // screens, which is why the add tile must be gone.
        waitFor(() -> strip(a).getChildCount() == 3);
        assertNull(a.findViewById(R.id.register_add));
        // The first send runs inside offline and must end on NET. The second tap then has to
        // succeed with the same filled form and pictures.
        offline(() -> assertEquals(NET, click(a, R.id.register_btn)));
        assertEquals("注册成功！请使用手机号登录", click(a, R.id.register_btn));
        assertTrue(a.isFinishing());
        // Logging in with the new phone proves the account was stored. Consts.getUser then holds
        // the user JSON whose ext.renyuanLeibie is compared.
        login(phone);
        assertEquals(kind, Consts.getUser().getAsJsonObject("ext").get("renyuanLeibie").getAsString());
    }

    @Test
    public void personalRegistration() throws Exception {
        register(RegisterActivity.class, "个人", "13900000011", "个人客户");
    }

    @Test
    public void ecommerceRegistration() throws Exception {
        register(RegisterdsActivity.class, "电商", "13900000012", "电商客户");
    }

    @Test
    public void companyRegistrationUploadsThenRegistersAndRefusesTakenName() throws Exception {
        // The company screen has its own field set, so fill is not used. It takes four pictures,
        // one more than the personal screens.
        RegisterqiyeActivity a = open(RegisterqiyeActivity.class, "leixing", "公司");
        type(a, R.id.register_dwmc_et, "示例科技有限公司");
        type(a, R.id.register_zcdz_et, "杭州市西湖区1号");
        type(a, R.id.register_zczj_et, "100万元");
        type(a, R.id.register_fr_et, "赵六");
        type(a, R.id.register_gscz_et, "0571-88888888");
        type(a, R.id.register_gsdh_et, "13900000013");
        pick(a, "a.png", "b.png", "c.png", "d.png");
        assertEquals(4, strip(a).getChildCount());
        assertNull(a.findViewById(R.id.register_add));
        offline(() -> assertEquals(NET, click(a, R.id.register_btn))); // the upload fails
        // The first company name is refused as already registered, and the screen must stay open
        // for the name to be corrected.
        assertEquals("该公司已注册", click(a, R.id.register_btn));
        assertFalse(a.isFinishing());
        // Only the name is retyped before resending, so success shows that the four uploaded
        // pictures survived both failed attempts.
        type(a, R.id.register_dwmc_et, "新星科技有限公司");
        assertEquals("公司注册成功，请等待平台审核", click(a, R.id.register_btn));
        assertTrue(a.isFinishing());
    }

    /** Deletes tile i and picks name instead: after the upload the strip holds three tiles, no add tile. */
    private static void swap(Activity a, int i, String name) throws Exception {
        // The delete control inside tile i removes that picture and brings back the add tile,
        // because the strip is no longer full.
        strip(a).getChildAt(i).findViewById(R.id.register_image_del).performClick();
        assertNotNull(a.findViewById(R.id.register_add));
        pick(a, name);
        // pick appends the new picture at the end. The add tile vanishes only once the strip is
        // full again, so waiting on that avoids counting tiles mid-update.
        waitFor(() -> a.findViewById(R.id.register_add) == null);
        assertEquals(3, strip(a).getChildCount());
    }

    /**
     * Edit mode: loads the user, one stored picture swapped for a new one and that one, uploaded,
     * for another; saved (a try without network first), loaded again; then the new stored picture,
     * whose name lies inside the first one's, swapped and saved: only its own name goes.
     */
    private void edit(Class<? extends Activity> c, String account, String second) throws Exception {
        login(account);
        // isxg true opens the registration screen in edit mode, filled from the logged-in user.
        Activity a = open(c, "isxg", true);
        // The phone field filling in marks the user load as landed; tile checks before this would
        // race the load.
        waitFor(() -> text(a, R.id.register_sj_et).equals(account));
        assertEquals(3, strip(a).getChildCount());
        assertNull(a.findViewById(R.id.register_add));
        assertTilesInside(a);
        // Tile 0 goes and new.png is appended, so the strip reads [old 1, old 2, new.png]. The
        // next swap at index 2 therefore replaces the just-uploaded new.png, not a stored picture.
        swap(a, 0, "new.png");
        // After the first save the list reads [身份证反面.png, second, 反面.png]. The name 反面.png lies
        // inside 身份证反面.png, which the second save relies on.
        swap(a, 2, "反面.png");
        // The unchecked radio is picked, so the save always changes the sex whatever the stored
        // value was.
        int sex = ((RadioButton) a.findViewById(R.id.xb_rb_man)).isChecked() ? R.id.xb_rb_woman : R.id.xb_rb_man;
        ((RadioButton) a.findViewById(sex)).setChecked(true);
        type(a, R.id.register_xm_et, "新名字");
        type(a, R.id.register_email_et, "new@example.com");
        offline(() -> assertEquals(NET, click(a, R.id.register_btn)));
        assertEquals("修改成功！", click(a, R.id.register_btn));
        assertTrue(a.isFinishing());

        // Reopening reads the data back from the server, so name, email and sex are proved saved,
        // not just shown.
        Activity b = open(c, "isxg", true);
        waitFor(() -> text(b, R.id.register_xm_et).equals("新名字"));
        assertEquals("new@example.com", text(b, R.id.register_email_et));
        assertTrue(((RadioButton) b.findViewById(sex)).isChecked());
        assertEquals(3, strip(b).getChildCount());
        assertNull(b.findViewById(R.id.register_add));
        // Removing 反面.png at index 2 for c.png must leave 身份证反面.png in place; matching names by
        // containment would drop both.
        swap(b, 2, "c.png");
        assertEquals("修改成功！", click(b, R.id.register_btn));
        String saved = post("getUserUpdate");
        // Expected list: [身份证反面.png, second, 反面.png] with c.png replacing 反面.png. saved doubles as
        // the failure message, so a mismatch prints what post returned.
        assertTrue(saved, saved.contains("\"picNameList\":[\"身份证反面.png\",\"" + second + "\",\"c.png\"]"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void editMyRegistrationOnBothScreens() throws Exception {
        // second is the stored picture that stays at index 1 on each screen through both swaps.
        edit(RegisterActivity.class, "13800000001", "手持身份证.png");
        edit(RegisterdsActivity.class, "13800000002", "营业执照.png");
    }

    @Test
    public void editWithoutStoredPicturesOffersTheAddTile() {
        login("13800000001");
        // Stored picture names and paths are emptied, so the edit screen has nothing to load into
        // the strip.
        post("updateUser", "picNames", "", "picPaths", "");
        for (Class<? extends Activity> c : Arrays.asList(RegisterActivity.class, RegisterdsActivity.class)) {
            Activity a = open(c, "isxg", true);
            waitFor(() -> text(a, R.id.register_sj_et).equals("13800000001"));
            // With no pictures, only the add tile remains in the strip.
            assertEquals(1, strip(a).getChildCount());
            assertNotNull(a.findViewById(R.id.register_add));
        }
    }

    private static void fillTax(Activity a) {
        // The month is typed as 5, and the listed row later shows exactly 5.
        type(a, R.id.dsbs_bsssr_tv, "李四网店");
        type(a, R.id.dsbs_bsssyf_tv, "5");
        type(a, R.id.dsbs_jyxm_tv, "网店推广");
        type(a, R.id.dsbs_jysrje_tv, "8800");
    }

    @Test
    public void ecommerceTaxApplicationThenListed() {
        login("13800000002");
        DsbssqActivity a = open(DsbssqActivity.class);
        fillTax(a);
        assertEquals("申请成功！", click(a, R.id.dsbs_btn));
        assertTrue(a.isFinishing());

        // wxts true records consent, so MainActivity opens without the consent dialog over it.
        SharedUtil.putBoolean(a, "wxts", true);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.rb_main_ecommerce).performClick();
        // The e-commerce tab's list exists only once the tab is built, hence the null check. Two
        // earlier records plus the new one make three rows.
        waitFor(() -> main.findViewById(R.id.dsbs_layout) != null
                && ((ViewGroup) main.findViewById(R.id.dsbs_layout)).getChildCount() == 3);
        // The new application is listed first.
        assertTrue(texts(((ViewGroup) main.findViewById(R.id.dsbs_layout)).getChildAt(0)).contains("所属月份 | 5 | 经营项目 | 网店推广 | 经营收入 | 8800"));
    }

    @Test
    public void ecommerceTaxRefusedForPersonalUser() {
        login("13800000001");
        DsbssqActivity a = open(DsbssqActivity.class);
        fillTax(a);
        assertEquals("仅电商客户可申请报税开票", click(a, R.id.dsbs_btn));
        // The refused screen stays open for another try.
        assertFalse(a.isFinishing());
        // Offline, the same tap gives NET instead of the refusal, so the e-commerce check is made
        // by the server, not the screen.
        offline(() -> assertEquals(NET, click(a, R.id.dsbs_btn)));
    }

    @Test
    public void invoicesListDetailAndTypeDependentApplication() {
        login("13800000001");
        FpActivity fp = open(FpActivity.class);
        LinearLayout list = fp.findViewById(R.id.fp_layout);
        // This user has a single invoice.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        FpxqActivity xq = next(fp, FpxqActivity.class);
        // The detail screen loads asynchronously; the description field filling in marks it done.
        waitFor(() -> text(xq, R.id.fp_kpmx_tv).equals("文案撰写服务费"));
        assertEquals("个人", text(xq, R.id.fp_fplx_spinner));
        assertEquals("zhangsan@example.com", text(xq, R.id.fp_gryx_tv));

        // The apply link is on the list screen, so next reads the intent off fp, not off the
        // detail screen.
        fp.findViewById(R.id.sqfp_in_tv).performClick();
        PtfpsqActivity sq = next(fp, PtfpsqActivity.class);
        Spinner type = sq.findViewById(R.id.fp_fplx_spinner);
        View companyRow = sq.findViewById(R.id.layout_sbh);
        type(sq, R.id.fp_fptt_tv, "张三");
        type(sq, R.id.fp_kpmx_tv, "咨询服务费");
        // Checks run in order: type first, then the company taxpayer number once index 2 is
        // chosen, then email once index 1 hides the company row. Index 0 counts as no type.
        assertEquals("请选择发票类型！", click(sq, R.id.fp_btn));
        type.setSelection(2);
        assertEquals("请填写正确企业纳税人识别号！", click(sq, R.id.fp_btn));
        type.setSelection(1);
        // The spinner's selection listener runs after setSelection, so the hidden company row is
        // waited for.
        waitFor(() -> companyRow.getVisibility() == View.GONE);
        assertEquals("请输入有效邮箱！", click(sq, R.id.fp_btn));
        // An address with dots, a hyphen and a long top-level domain must pass the email check.
        type(sq, R.id.fp_gryx_tv, "zhang.san@mail-box.example.online");
        assertEquals("申请成功！", click(sq, R.id.fp_btn));
        assertTrue(sq.isFinishing());

        LinearLayout again = open(FpActivity.class).findViewById(R.id.fp_layout);
        // Reopened, the list holds two invoices with the new one first.
        waitFor(() -> again.getChildCount() == 2);
        assertTrue(texts(again.getChildAt(0)).startsWith("开票人 | 张三 | 发票类型 | 个人 | 发票抬头 | 张三 | 开票明细 | 咨询服务费"));

        // A fresh form is filled validly, so the network is the only failure left.
        PtfpsqActivity lost = open(PtfpsqActivity.class);
        ((Spinner) lost.findViewById(R.id.fp_fplx_spinner)).setSelection(1);
        type(lost, R.id.fp_fptt_tv, "张三");
        type(lost, R.id.fp_gryx_tv, "zs@example.com");
        type(lost, R.id.fp_kpmx_tv, "咨询服务费");
        offline(() -> assertEquals(NET, click(lost, R.id.fp_btn)));
    }

    /** Each bad field in turn stops the send with its own message; no request goes out. */
    @Test
    public void registerFormStopsAtFirstFailingField() {
        RegisterActivity a = open(RegisterActivity.class, "leixing", "个人");
        // Each triple is: expected message, field to fill, value. Each round clicks, expects the
        // first failing field's message, then types the value. A bad value repeats the same
        // message: 12900000011, abc, abc124, wxm@example and the 16-character ID each fail where
        // the following value passes.
        Object[] steps = {
                R.string.register_xm_null, R.id.register_xm_et, "王小明",
                R.string.register_sj_null, R.id.register_sj_et, "12900000011",
                R.string.register_sj_null, R.id.register_sj_et, "13900000011",
                R.string.register_mm_null, R.id.register_mm_et, "abc",
                R.string.register_mm_null, R.id.register_mm_et, "abc123",
                R.string.register_qrmm_null, R.id.register_qrmm_et, "abc124",
                R.string.register_qrmm_null, R.id.register_qrmm_et, "abc123",
                R.string.register_email_null, R.id.register_email_et, "wxm@example",
                R.string.register_email_null, R.id.register_email_et, "wxm@example.com",
                R.string.register_yhkh_null, R.id.register_yhkh_et, "6222020000000000009",
                R.string.register_yhkhmc_null, R.id.register_yhkhmc_et, "中国银行",
                R.string.register_yhkhdz_null, R.id.register_yhkhdz_et, "北京市海淀区1号",
                R.string.register_zjhm_null, R.id.register_zjhm_et, "1101011995050512",
                R.string.register_zjhm_null, R.id.register_zjhm_et, "11010119950505123X",
        };
        // A step of three walks the triples; the casts follow their fixed order.
        for (int i = 0; i < steps.length; i += 3) {
            assertEquals(a.getString((Integer) steps[i]), click(a, R.id.register_btn));
            type(a, (Integer) steps[i + 1], (String) steps[i + 2]);
        }
        // With every field valid, the missing pictures are the last check.
        assertEquals(a.getString(R.string.register_zp_null), click(a, R.id.register_btn));
        // the ID number pattern holds only for 身份证
        type(a, R.id.register_zjhm_et, "");
        ((Spinner) a.findViewById(R.id.register_zjlx_spinner)).setSelection(1);
        // An empty ID number with spinner index 1 still reaches the picture message, so that type
        // accepts it.
        assertEquals(a.getString(R.string.register_zp_null), click(a, R.id.register_btn));
        // No progress dialog ever showed, so none of these clicks sent a request.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog);
    }
}
