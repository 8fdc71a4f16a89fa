package com.calrilia.app.rwgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.NetUtil;
import com.donkingliang.imageselector.ImageSelectorActivity;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Each test gets a fresh backend stand-in on a free loopback port, with Consts.url on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /** What a screen shows when a request fails on the network (R.string.net_error). */
    protected static final String NET = "网络连接失败，请稍后再试！";

    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        Consts.url = server.url();
        Consts.token = "";
        Consts.setUser(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: replies land from NetUtil's threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in as LoginActivity does (token and user in Consts), for screens behind the login. */
    protected static void login(String account) {
        Map<String, String> map = new HashMap<>();
        map.put("account", account);
        map.put("password", "abc123");
        boolean[] done = {false};
        NetUtil.netPost("login", map, new StringCallback() {
            public void onStart() {
            }

            public void onNext(String s) {
                JsonObject user = new JsonParser().parse(s).getAsJsonObject().getAsJsonObject("userInfoVo");
                Consts.token = user.get("tokenId").getAsString();
                Consts.setUser(user);
            }

            public void onError(Throwable e) {
            }

            public void onCancel() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** A request as the app sends it, with the current token; the reply body. */
    public static String post(String name, String... kv) {
        Map<String, String> m = new HashMap<>();
        m.put("tokenId", Consts.token);
        for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        String[] out = {null};
        NetUtil.netPost(name, m, new StringCallback() {
            public void onStart() {
            }

            public void onNext(String s) {
                out[0] = s;
            }

            public void onError(Throwable e) {
                out[0] = "";
            }

            public void onCancel() {
            }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    /** Runs r with Consts.url on a stand-in that has stopped, as when the network is down. */
    protected void offline(Runnable r) {
        StubServer down = StubServer.start(0);
        Consts.url = down.url();
        down.stop();
        r.run();
        Consts.url = server.url();
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Starts c with extras given as key, value pairs: a Boolean or a String. */
    public static <T extends Activity> T open(Class<T> c, Object... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Boolean) i.putExtra((String) extras[k], (Boolean) extras[k + 1]);
            else i.putExtra((String) extras[k], (String) extras[k + 1]);
        }
        return start(c, i);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The showing AlertDialog with this message, or null. */
    public static AlertDialog find(String msg) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && msg.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    /** Waits for a showing AlertDialog with this message. */
    public static AlertDialog alert(String msg) {
        waitFor(() -> find(msg) != null);
        return find(msg);
    }

    public static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the add tile and returns from the picker as it does: RESULT_OK, the whole selection. */
    public static void pick(Activity a, String... names) throws Exception {
        a.findViewById(R.id.register_add).performClick();
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageSelectorActivity.class.getName(), req.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>(req.getStringArrayListExtra(ImageSelector.SELECTED));
        for (String n : names) {
            File f = new File(a.getCacheDir(), n);
            Files.copy(Paths.get("stubs/server/data/id1.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            paths.add(f.getPath());
        }
        int max = req.getIntExtra(ImageSelector.MAX_SELECT_COUNT, 0); // 0: no limit, as the picker takes it
        assertTrue(max == 0 || paths.size() <= max);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(ImageSelector.SELECT_RESULT, paths));
    }

    /** After the next layout pass, every tile of the picture strip lies inside its width. */
    public static void assertTilesInside(Activity a) {
        ViewGroup strip = a.findViewById(R.id.tu_layout);
        waitFor(() -> !strip.isLayoutRequested());
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tile = strip.getChildAt(i);
            if (tile.getRight() > strip.getWidth())
                throw new AssertionError("tile " + i + " ends at " + tile.getRight() + " of " + strip.getWidth());
        }
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of every TextView in a row, joined with " | ". */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (t.isEmpty()) continue;
                if (sb.length() > 0) sb.append(" | ");
                sb.append(t);
            }
        }
        return sb.toString();
    }
}
