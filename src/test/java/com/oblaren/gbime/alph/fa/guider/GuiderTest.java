/*
 * Tests the guide app's launch routing, its setup rows that follow the keyboard's enabled and
 * default state, and the APK download flow against a local HTTP server. setUp clears the two
 * download singletons, marks external storage mounted and starts a server on a free loopback port.
 * The /kb.apk path can stall mid-body while hold is set, and /cut.apk sends a short body while cut
 * is set. Tests point manifest metadata at these URLs, click through the screens, and poll the
 * main looper until an installer intent, a toast or a dialog appears.
 */
package com.oblaren.gbime.alph.fa.guider;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblaren.download.DownloadNotifier;
import com.oblaren.gbime.alph.R;
import com.oblaren.gdm.GBHFDM.GBHttpFileDownloadManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuiderTest {
    /**
     * Package of the guide app; config edits its manifest metadata and setIme names it as the
     * keyboard's package.
     */
    private static final String PKG = "com.oblaren.gbime.alph.fa";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counted down by a test or by tearDown; a held /kb.apk response waits on it before sending
     * the rest of its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read on the server's handler threads, hence volatile; when true, /kb.apk stalls after its
     * first 8192 bytes.
     */
    private volatile boolean hold;
    /**
     * While true, /cut.apk promises 65536 bytes but writes only 8192, so the client sees a short
     * transfer; a test clears it before restarting.
     */
    private volatile boolean cut = true;

    @Before
    public void setUp() throws Exception {
        // Both singletons live in static instance fields that outlive one test's application;
        // nulling them lets each test build them against the current application.
        for (Class<?> c : new Class<?>[] {DownloadNotifier.class, GBHttpFileDownloadManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The download is refused without mounted storage (see noSdCardStopsBeforeDownloading), so
        // every test starts with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kb.apk", exchange -> {
            // Sent in two writes, 8192 bytes then the other 57344, so progress has already been
            // reported when a held response stalls.
            byte[] body = new byte[64 * 1024];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 8192);
                out.flush();
                // Waits at most 5 seconds; await's result is ignored, so a timeout just sends the
                // rest of the body.
                if (hold) release.await(5, TimeUnit.SECONDS);
                out.write(body, 8192, body.length - 8192);
            } catch (InterruptedException | java.io.IOException e) {
            }
        });
        server.createContext("/cut.apk", exchange -> {
            // The header always declares 65536 bytes; with cut set only 8192 follow before the
            // exchange closes.
            exchange.sendResponseHeaders(200, 64 * 1024);
            exchange.getResponseBody().write(new byte[cut ? 8192 : 64 * 1024]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on release so it can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Edits the metadata of the package record Robolectric keeps, from which the guide reads its
     * main package name and download URL; the change lasts for the rest of the test.
     */
    private void config(String key, String value) throws Exception {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo;
        info.metaData.putString(key, value);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Fakes the two checks the guide makes: whether the keyboard is among the enabled input
     * methods, and whether the secure DEFAULT_INPUT_METHOD setting names its service. A false
     * isDefault names an unrelated service instead.
     */
    private void setIme(boolean enabled, boolean isDefault) {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(enabled
                ? Arrays.asList(new InputMethodInfo(PKG, "com.oblaren.gbime.alph.GBIme", "kb", null))
                : Arrays.<InputMethodInfo>asList());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                isDefault ? PKG + "/com.oblaren.gbime.alph.GBIme" : "other.ime/.Ime");
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the main looper each round
     * so work posted from download threads runs before the condition is checked.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Removes the next started intent and is true only if it carries the package-archive MIME type
     * that opens an installer.
     */
    private boolean installerStarted() {
        Intent intent = nextStarted();
        return intent != null && "application/vnd.android.package-archive".equals(intent.getType());
    }

    /** The notification as shown; its progress must be hidden once the download has ended. */
    private TextView notificationState() throws InterruptedException {
        // The sleep and idle let the last status update reach notification id 0. Its RemoteViews
        // are then inflated into a throwaway FrameLayout so the views can be checked, and the
        // status text view is returned.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View shown = shadowOf(nm).getNotification(0).contentView.apply(app, new FrameLayout(app));
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.progress_text).getVisibility());
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.progressbar).getVisibility());
        return (TextView) shown.findViewById(R.id.text1);
    }

    /**
     * Each call pops one intent from the application's started-activity queue, so tests read
     * intents in start order.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void routesOnLaunch() throws Exception {
        // Not enabled: the main screen finishes itself and opens the setup guide.
        setIme(false, false);
        assertTrue(Robolectric.setupActivity(GuiderMainActivity.class).isFinishing());
        assertEquals(GuiderSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Enabled and default: launch forwards to the keyboard's settings screen inside PKG.
        setIme(true, true);
        Robolectric.setupActivity(GuiderMainActivity.class);
        assertEquals(PKG + ".settings.SettingsActivity", nextStarted().getComponent().getClassName());

        // A configured main package that isn't installed routes launch to the download screen,
        // even while enabled and default.
        config("OblaRenIME_Main_Package_Name", "com.oblaren.gbime.alph.missing");
        Robolectric.setupActivity(GuiderMainActivity.class);
        assertEquals(GuiderDownloadActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private GuiderSettingsActivity settingsScreen() {
        // Robolectric delivers no window focus by itself; the rows are set up on this focus
        // change, and rowsFollowTheImeState calls it again after changing state.
        return Robolectric.buildActivity(GuiderSettingsActivity.class).setup().windowFocusChanged(true).get();
    }

    @Test
    public void rowsFollowTheImeState() {
        setIme(false, false);
        GuiderSettingsActivity activity = settingsScreen();
        assertEquals("1. Enable Persian Keyboard", ((TextView) activity.findViewById(R.id.title_detail)).getText());
        // Before the keyboard is enabled, the second row has no click listener and only the first
        // row, which opens the system input method settings, responds.
        assertNull(shadowOf((View) activity.findViewById(R.id.second_row)).getOnClickListener());
        activity.findViewById(R.id.first_row).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());

        setIme(true, false);
        // A fresh focus change re-reads the state: now the first row is inert and the second holds
        // a ShowImePickerClickListener that handles the click.
        activity.onWindowFocusChanged(true);
        assertNull(shadowOf((View) activity.findViewById(R.id.first_row)).getOnClickListener());
        View second = activity.findViewById(R.id.second_row);
        assertTrue(shadowOf(second).getOnClickListener() instanceof ShowImePickerClickListener);
        assertTrue(second.performClick());
    }

    @Test
    public void anotherMainPackageIsNamedWithoutAStringOfItsOwn() throws Exception {
        // A main package other than the default still yields the same title text, since no string
        // exists for that package.
        config("OblaRenIME_Main_Package_Name", "com.oblaren.gbime.alph.de");
        setIme(false, false);
        assertEquals("1. Enable Persian Keyboard", ((TextView) settingsScreen().findViewById(R.id.title_detail)).getText());
    }

    @Test
    public void finishClosesTheGuide() {
        setIme(true, true);
        GuiderSettingsActivity activity = settingsScreen();
        activity.findViewById(R.id.third_row).performClick();
        // Idling runs any work queued by the click before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private GuiderDownloadActivity downloadScreen(String path) throws Exception {
        // The URL must be set before the screen is built. The screen is expected to open the setup
        // guide on creation, and reading that intent here keeps it out of later checks.
        config("OblaRenIME_Main_Package_Download_URL", url(path));
        GuiderDownloadActivity activity = Robolectric.buildActivity(GuiderDownloadActivity.class).setup().get();
        assertEquals(GuiderSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        return activity;
    }

    @Test
    public void downloadsAndOpensTheInstaller() throws Exception {
        GuiderDownloadActivity activity = downloadScreen("/kb.apk");
        View button = activity.findViewById(R.id.download_button);
        button.performClick();
        await(() -> installerStarted());
        // The saved file name is fixed; a length of 65536 shows both writes arrived.
        File file = new File(GBHttpFileDownloadManager.directory(), "gbime_alph_fa.apk");
        assertEquals(64 * 1024, file.length());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.percent_text)).getText().toString());
        // notificationState also asserts that the progress views are hidden once the download has
        // finished.
        assertEquals("Finished", notificationState().getText().toString());
    }

    @Test
    public void aCutTransferFailsAndARestartFetchesItWhole() throws Exception {
        GuiderDownloadActivity activity = downloadScreen("/cut.apk");
        activity.findViewById(R.id.download_button).performClick();
        // The short body must raise a failure toast, bring the button back, mark the notification
        // failed and leave no partial file.
        await(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_button).getVisibility());
        assertEquals("Failed", notificationState().getText().toString());
        File file = new File(GBHttpFileDownloadManager.directory(), "gbime_alph_fa.apk");
        assertFalse(file.exists());
        // With cut cleared, the same URL serves the whole body. The restart broadcast carries the
        // url and packageName extras the notification's actions use, and must fetch all 65536
        // bytes.
        cut = false;
        app.sendBroadcast(new Intent("com.oblaren.winguo.hybrid3.downloadnotification.action.restart")
                .putExtra("url", url("/cut.apk")).putExtra("packageName", PKG));
        await(() -> installerStarted());
        assertEquals(64 * 1024, file.length());
    }

    @Test
    public void aDownloadBegunBeforeTheNotifierStillOpensTheInstaller() throws Exception {
        // Holding the response keeps the transfer running after its first progress report.
        hold = true;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notifier is created only on a status broadcast with positive progress, so it
                // comes into being while the download is already under way.
                if (intent.getIntExtra("progress", 0) > 0) DownloadNotifier.getInstance(app);
            }
        }, new IntentFilter(GBHttpFileDownloadManager.ACTION_STATUS));
        // The manager is started directly, without the download screen.
        GBHttpFileDownloadManager.init(app);
        GBHttpFileDownloadManager.getInstance().start();
        GBHttpFileDownloadManager.getInstance().download(url("/kb.apk"), "gbime_alph_fa.apk");
        await(() -> DownloadNotifier.getInstance() != null);
        // Releasing the body once the notifier exists lets the download finish; the installer must
        // still open.
        release.countDown();
        await(() -> installerStarted());
    }

    @Test
    public void noSdCardStopsBeforeDownloading() throws Exception {
        GuiderDownloadActivity activity = downloadScreen("/kb.apk");
        // Storage is removed after the screen is built, so the check has to happen at click time;
        // the button stays clickable for another try.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.findViewById(R.id.download_button).performClick();
        assertEquals("No SD card", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.download_button).isClickable());
    }

    @Test
    public void unreachableUrlOffersTheMarket() throws Exception {
        // The server has no context for /missing.apk and answers 404. The failure must offer a
        // dialog whose positive button opens the store listing for PKG and closes the dialog.
        GuiderDownloadActivity activity = downloadScreen("/missing.apk");
        activity.findViewById(R.id.download_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + PKG, nextStarted().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelAndRestartFromTheNotification() throws Exception {
        // Hold keeps the transfer paused after 8192 bytes, so the cancel lands while progress is
        // above 0%.
        hold = true;
        GuiderDownloadActivity activity = downloadScreen("/kb.apk");
        activity.findViewById(R.id.download_button).performClick();
        await(() -> activity.findViewById(R.id.progress_track).getVisibility() == View.VISIBLE
                && !"0%".equals(((TextView) activity.findViewById(R.id.percent_text)).getText().toString()));
        // Release is counted down only after the cancel, so the stalled transfer ends canceled
        // rather than finished.
        app.sendBroadcast(new Intent("com.oblaren.winguo.hybrid3.downloadnotification.action.cancel")
                .putExtra("url", url("/kb.apk")).putExtra("packageName", PKG));
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        await(() -> activity.findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
        assertEquals("Canceled", notificationState().getText().toString());

        // With hold cleared, the restarted transfer runs straight through; release is already at
        // zero in any case.
        hold = false;
        app.sendBroadcast(new Intent("com.oblaren.winguo.hybrid3.downloadnotification.action.restart")
                .putExtra("url", url("/kb.apk")).putExtra("packageName", PKG));
        await(() -> installerStarted());
        assertTrue(new File(GBHttpFileDownloadManager.directory(), "gbime_alph_fa.apk").isFile());
    }
}
