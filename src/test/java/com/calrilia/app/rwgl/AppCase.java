package com.calrilia.app.rwgl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrilia.app.rwgl.consts.Consts;
import com.calrilia.app.rwgl.net.StringCallback;
import com.calrilia.app.rwgl.utils.NetUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Each test gets a fresh backend stand-in on a free loopback port, with Consts.url on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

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

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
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
