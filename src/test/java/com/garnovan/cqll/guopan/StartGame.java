package com.garnovan.cqll.guopan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, which plays its host: it starts the game's server stand-in,
 * points the JVM's proxy at it, launches GameActivity, runs the main looper until the game page is
 * loaded or a dialog or a second toast stands (5 s at most) and prints what the screen shows.
 * Surefire's default includes skip it: mvn -q test -Dtest=StartGame -Dgp.uin=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    private static HttpServer server;

    /** Starts the server stand-in once and carries http://game.example to it. */
    static void serve() throws Exception {
        if (server == null) {
            server = GameServer.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Runs the main looper until done, 5 s at most. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        serve();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.activity_main_webview));
        runUntil(() -> web.getLastLoadedUrl() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                || ShadowToast.shownToastCount() > 1);
        System.out.println("splash: " + (activity.btn_layout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        if (ShadowToast.shownToastCount() > 1) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (web.getLastLoadedUrl() != null) {
            System.out.println("game page: " + web.getLastLoadedUrl() + " Referer: "
                    + web.getLastAdditionalHttpHeaders().get("Referer"));
        }
    }
}
