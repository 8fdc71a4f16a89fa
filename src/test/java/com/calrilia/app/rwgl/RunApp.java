package com.calrilia.app.rwgl;

import android.widget.LinearLayout;

import com.calrilia.app.rwgl.consts.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app in its host (README: mvn -B test -Dtest=RunApp): Consts.url from -Drwgl.url, or a
 * stand-in started here; prints the task and notice rows that the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        String url = System.getProperty("rwgl.url");
        StubServer server = url == null ? StubServer.start(0) : null;
        Consts.url = url == null ? server.url() : url;
        System.out.println("backend: " + Consts.url);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout tasks = main.findViewById(R.id.home_zxrw_layout);
        LinearLayout notices = main.findViewById(R.id.home_zxzx_layout);
        AppCase.waitFor(() -> tasks.getChildCount() > 0 && notices.getChildCount() > 0);
        System.out.println("最新任务:");
        for (int i = 0; i < tasks.getChildCount(); i++) System.out.println("  " + AppCase.texts(tasks.getChildAt(i)));
        System.out.println("最新资讯:");
        for (int i = 0; i < notices.getChildCount(); i++) System.out.println("  " + AppCase.texts(notices.getChildAt(i)));
        if (server != null) server.stop();
    }
}
