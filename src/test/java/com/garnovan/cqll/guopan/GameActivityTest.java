/*
 * Drives GameActivity under Robolectric against a local HTTP server that StartGame.serve() reaches
 * through the JVM proxy settings, and against the SDK object from GPApiFactory, whose account
 * comes from the gp.* system properties. Each test sets properties and launches the activity. It
 * then pumps the main looper with runUntil or settle while background requests finish. Finally it
 * checks the splash, toasts, dialogs, WebView loads and started intents.
 */
package com.garnovan.cqll.guopan;

import static android.os.Looper.getMainLooper;
import static com.garnovan.cqll.guopan.StartGame.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPApiStandIn;
import com.garnovan.cqll.guopan.engine.AppWebViewClient;
import com.garnovan.cqll.guopan.engine.CustomJavaCript;
import com.garnovan.cqll.guopan.util.Commonutils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * System properties outlive a test in the same JVM, so each test depends on setUp to undo what
 * earlier tests changed, such as the proxy port or the account.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The page the server's login answers for uid 1001 and token tok42, the account setUp writes
     * into gp.uin and gp.token.
     */
    private static final String GAME_PAGE = "http://game.example/Lingxiang/game.html?uid=1001&token=tok42";
    private static final String NETWORK_ERROR = "当前网络异常,请稍后在试";
    private GameActivity activity;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        // The server starts once per JVM, but http.proxyPort is reset to it every time, undoing
        // tests that point the proxy at a closed port or another server.
        StartGame.serve();
        System.setProperty("gp.uin", "1001");
        System.setProperty("gp.token", "tok42");
        // Without server.version the server reports 1.0.0, which is not newer than the app, so no
        // update dialog appears unless a test sets a newer version.
        System.clearProperty("server.version");
    }

    private void launch() {
        // setup() runs create, start and resume, so initialisation, the version check and login
        // all begin here. The WebView shadow is fetched again because each launch makes a new
        // activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.activity_main_webview));
    }

    private void enterGame() throws Exception {
        launch();
        runUntil(() -> web.getLastLoadedUrl() != null);
    }

    private static void settle() throws Exception {
        // Sleeps so background requests can finish, then drains the main looper. It is used where
        // a test checks that nothing happened, which runUntil has no condition to wait for.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
    }

    private static GPApiStandIn sdk() {
        // The cast holds because the factory hands out a GPApiStandIn, whose logout and
        // switchAccount let tests fire the SDK's account events.
        return (GPApiStandIn) GPApiFactory.getGPApi();
    }

    // With no account the splash stays
    @Test
    public void startShowsTheSplashOverTheWebView() throws Exception {
        // Without gp.uin the SDK login reports error code 1, so the app never asks the server for
        // a game page.
        System.clearProperty("gp.uin");
        launch();
        assertEquals(View.VISIBLE, activity.btn_layout.getVisibility());
        assertEquals(R.drawable.w1440, shadowOf(activity.btn_layout.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.progressbar.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.init_btn).getVisibility());
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(web.getJavascriptInterface("custom") instanceof CustomJavaCript);
        assertEquals("游戏正在初始化", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(View.VISIBLE, activity.btn_layout.getVisibility());
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void broughtToFrontFinishesAtOnceAndIgnoresResults() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only create() runs: with the brought-to-front flag, onCreate already marks the activity
        // finishing.
        activity = Robolectric.buildActivity(GameActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("联网返回").isEmpty());
    }

    @Test
    public void noNetworkSkipsTheVersionCheckButSignsIn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removes the active network so the app finds no connection. The original is kept and
        // restored before a result is delivered.
        shadowOf(cm).setActiveNetworkInfo(null);
        // A version newer than the app is served, yet no dialog appears, showing the version check
        // is skipped while login still loads the game page.
        System.setProperty("server.version", "9.0.0");
        enterGame();
        settle();
        assertEquals("当前没有可用网络！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(GAME_PAGE, web.getLastLoadedUrl());
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(1, ShadowLog.getLogsForTag("联网返回").size());
    }

    @Test
    public void newerVersionOffersTheUpdateAndCancelCloses() throws Exception {
        // compareVersion("1.0.10", "1.0.0") compares 10 with 0 in the last part and returns a
        // positive value, so the update dialog appears.
        System.setProperty("server.version", "1.0.10");
        launch();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle());
        assertEquals("发现新版本1.0.10,\n是否立即下载更新？", shadowOf(dialog).getMessage());
        // Cancelling must close the dialog without opening another one, so the latest dialog is
        // still this one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sameOrOlderVersionOffersNoUpdate() throws Exception {
        // "1.0" pads to 1.0.0, equal to the app's version, so compareVersion returns 0 and no
        // dialog shows.
        System.setProperty("server.version", "1.0");
        enterGame();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Both requests fail
    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        // Binding port 0 gets a free port. Closing the socket when the block ends leaves that port
        // refusing connections, so every proxied request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        launch();
        // The three toasts are the initialising toast plus one network-error toast per failed
        // request.
        runUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(NETWORK_ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(web.getLastLoadedUrl());
    }

    private File download(boolean sameSignature) throws Exception {
        // A 3000-byte file is served as the APK. The progress max then becomes 3000 / 1024 = 2, as
        // checked at the end.
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[3000]);
        System.setProperty("server.apk", apk.getPath());
        System.setProperty("server.version", "1.0.1");
        File saved = new File(Environment.getExternalStorageDirectory(), "chuanqilaile1.0.1.apk");
        // In the matching case the installed app and the archive at the saved path get the same
        // signature, so the app's signer check passes. Otherwise the archive has no package info
        // registered, and the app deletes the file without installing.
        if (sameSignature) {
            Signature[] signatures = {new Signature("0a1b2c")};
            PackageInfo archive = new PackageInfo();
            archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
            archive.signatures = signatures;
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            pm.getInternalMutablePackageInfo(archive.packageName).signatures = signatures;
            pm.setPackageArchiveInfo(saved.getAbsolutePath(), archive);
        }
        launch();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the update replaces the alert with a ProgressDialog, which closes once the
        // download ends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        runUntil(() -> !progress.isShowing());
        assertEquals(2, progress.getMax());
        return saved;
    }

    @Test
    public void updateDownloadsAndInstallsTheSameApp() throws Exception {
        File saved = download(true);
        assertEquals(3000, saved.length());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void updateFromAnotherSignerIsDeleted() throws Exception {
        File saved = download(false);
        assertFalse(saved.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signInEntersTheGame() throws Exception {
        enterGame();
        assertEquals(View.GONE, activity.btn_layout.getVisibility());
        assertEquals(View.GONE, activity.progressbar.getVisibility());
        assertEquals(GAME_PAGE, web.getLastLoadedUrl());
        assertEquals(GAME_PAGE, web.getLastAdditionalHttpHeaders().get("Referer"));
    }

    // Answers without a game page load none and crash no thread; a short game address loads
    @Test
    public void loginRefusedOrNotJsonLoadsNoPage() throws Exception {
        Throwable[] crash = {null};
        // Records any exception escaping a background thread, so a crash while handling a bad
        // reply fails the final assertNull.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        enterGame();
        // An empty token makes the server answer code 1, so the page loaded earlier stays.
        sdk().switchAccount("1001", "", "a");
        settle();
        assertEquals(GAME_PAGE, web.getLastLoadedUrl());
        String[] body = {"<html>"};
        // A second local server answers every path with whatever body[0] holds, so each step feeds
        // the app a different raw reply, starting with non-JSON "<html>".
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            byte[] bytes = body[0].getBytes();
            // A length of -1 makes HttpServer send no body for the empty reply; 0 would mean a
            // chunked body.
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        other.start();
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        launch();
        settle();
        for (String answer : new String[] {"", "{\"code\":0}"}) {
            body[0] = answer;
            sdk().switchAccount("2002", "tok2", "b");
            settle();
        }
        assertNull(web.getLastLoadedUrl());
        body[0] = "{\"code\":0,\"data\":{\"url\":\"http://g.example/\"}}";
        sdk().switchAccount("2002", "tok2", "b");
        settle();
        // The server and the handler are removed before the assertions, so a failing check leaves
        // neither behind.
        other.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
        assertEquals("http://g.example/", web.getLastLoadedUrl());
    }

    @Test
    public void logoutSignsInAgainAndSwitchEntersAsTheNewAccount() throws Exception {
        enterGame();
        // The SDK's login reads gp.uin at call time, so after logout the app's new login signs in
        // as 2002 with the old token.
        System.setProperty("gp.uin", "2002");
        sdk().logout();
        runUntil(() -> web.getLastLoadedUrl().contains("uid=2002"));
        assertEquals("http://game.example/Lingxiang/game.html?uid=2002&token=tok42", web.getLastLoadedUrl());
        // Switching loads the page for the new uin and token with no login call, even though the
        // gp.* properties still name 2002.
        sdk().switchAccount("3003", "tok3", "c");
        runUntil(() -> web.getLastLoadedUrl().contains("uid=3003"));
        assertEquals("http://game.example/Lingxiang/game.html?uid=3003&token=tok3", web.getLastLoadedUrl());
    }

    @Test
    public void backExitsToTheHomeScreen() {
        launch();
        // Turns System.exit into an exception so the test JVM survives. checkPermission allows
        // everything else, including removing this manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            throw new AssertionError("the process did not end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void gameLinksLoadWithTheGamePrefixAsRefererOnce() throws Exception {
        enterGame();
        WebView view = activity.findViewById(R.id.activity_main_webview);
        String link = "http://shop.example/pay/order?id=12345";
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertEquals(link, web.getLastLoadedUrl());
        assertEquals(GAME_PAGE.substring(0, 30), web.getLastAdditionalHttpHeaders().get("Referer"));
        // The page bridge is removed while a page away from the game site is shown.
        assertNull(web.getJavascriptInterface("custom"));
        // A second such link is still claimed (true) but not loaded, so the last load stays the
        // first link. Returning to a game.example address adds the bridge back.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, link + "&again=1"));
        assertEquals(link, web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(view, "http://game.example/shop/list.html");
        assertTrue(web.getJavascriptInterface("custom") instanceof CustomJavaCript);
    }

    @Test
    public void webViewClientBranches() {
        System.clearProperty("gp.uin");
        launch();
        WebView view = activity.findViewById(R.id.activity_main_webview);
        WebViewClient client = web.getWebViewClient();
        // A short address is left to the WebView, so the method returns false.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://short.example/"));
        String page = "http://shop.example/first/page.html";
        client.shouldOverrideUrlLoading(view, page);
        // With no game page loaded yet, a link's own address is sent as its Referer.
        assertEquals(page, web.getLastAdditionalHttpHeaders().get("Referer"));
        String pay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        // The payment page loads with a fixed Referer on another host, not the game's.
        client.shouldOverrideUrlLoading(view, pay);
        assertEquals(pay, web.getLastLoadedUrl());
        assertEquals("https://zhongxin.junka.com/Payment/WeiXinH5Redirect.aspx",
                web.getLastAdditionalHttpHeaders().get("Referer"));
        // An intent: URI is started as a browsable intent with its component cleared.
        client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;component=a.b/.C;end");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        // A custom-scheme payment link is handed to the system as an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=wx2016121516420242444");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin", intent.getData().getScheme());
        client.onPageFinished(view, page);
        assertFalse(view.getSettings().getBlockNetworkImage());
        boolean[] cancelled = {false};
        // On an SSL error the client calls cancel() on the handler.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void bridgeAnswersThePageAndReachesTheSdk() throws Exception {
        enterGame();
        CustomJavaCript custom = (CustomJavaCript) web.getJavascriptInterface("custom");
        assertEquals("tok42", custom.getUserInfo());
        assertEquals("1.0.0", custom.getAppVersion());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals("[" + metrics.widthPixels + ", " + metrics.heightPixels + "]", custom.getScreen());
        // The price "6" reaches the SDK as 6.0, under an item name the app supplies itself.
        custom.getPayInfo("item7", "6", "http://n.example", "order9", "1001", "md5", "s");
        custom.startGame("1", "阿明", "一区", "r1", "z1", "0");
        custom.upgrades("2", "阿明", "一区", "r1", "z1", "0");
        custom.RoleCTime("3", "阿明", "一区", "r1", "z1", "0");
        String log = ShadowLog.getLogsForTag("GPSDK").toString();
        assertTrue(log.contains("buy 元宝 price=6.0 itemId=item7 serial=order9: unpaid"));
        // startGame, upgrades and RoleCTime upload types 100, 101 and 102, each taking the level
        // from its first argument.
        for (String type : new String[] {"100 level=1", "101 level=2", "102 level=3"}) {
            assertTrue(log.contains("uploadPlayerInfo type=" + type + " id=r1 name=阿明 zoneId=z1 zoneName=一区"));
        }
    }

    // The version order that the update rests on
    @Test
    public void compareVersionComparesNumericParts() {
        // The parts compare as numbers; as strings, "9" would sort after "10".
        assertTrue(Commonutils.compareVersion("1.0.9", "1.0.10") < 0);
        assertEquals(0, Commonutils.compareVersion("1.0", "1.0.0"));
        assertTrue(Commonutils.compareVersion("2.0", "1.9.9") > 0);
    }
}
