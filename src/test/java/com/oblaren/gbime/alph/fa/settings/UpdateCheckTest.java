/*
 * Runs the update check on the update settings screen against a local HTTP server on a port the
 * system picks, whose address is written into the app's manifest metadata under
 * OblaRenIME_Update_URL. Each check test builds the activity, clicks the update-now preference,
 * then polls with waitFor until a dialog or toast appears. The server field is shared between
 * offer and the teardown, and the interval test reads the saved choice back after the activity
 * pauses.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.oblaren.gbime.alph.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static com.oblaren.gbime.alph.fa.settings.SettingsRig.click;
import static com.oblaren.gbime.alph.fa.settings.SettingsRig.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Checking for updates against an update address on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void fresh() throws Exception {
        SettingsRig.freshSettings();
    }

    @After
    public void stop() {
        // server stays null in tests that never call offer; stop(0) shuts it down without waiting
        // for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Serves {"version": version} as the newest version and points the app's update address at it. */
    private void offer(String version) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.json", exchange -> {
            // The version is pasted into the JSON unescaped, so it must not contain quotes or
            // backslashes.
            byte[] body = ("{\"version\":\"" + version + "\",\"update_log\":\"Faster typing\","
                    + "\"path\":\"http://127.0.0.1/new.apk\"}").getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
    }

    private void pointAt(String url) throws Exception {
        // This changes the package info that Robolectric's package manager hands out, so a later
        // metadata read sees the URL; it needs the application's metaData bundle to exist already.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("OblaRenIME_Update_URL", url);
    }

    private SettingsUpdateActivity checkNow() {
        // setup runs the activity through create, start and resume so the preference exists before
        // it is clicked.
        SettingsUpdateActivity a = Robolectric.buildActivity(SettingsUpdateActivity.class).setup().get();
        click(a, "update_now");
        return a;
    }

    private static AlertDialog updateDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null while the latest dialog is a ProgressDialog or hidden, so waitFor keeps
        // polling until a visible plain dialog shows.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    @Test
    public void newerVersionShowsDialogAndUpdateEnqueuesDownload() throws Exception {
        offer("99.0");
        // External storage is marked mounted before the check, ahead of the download request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        checkNow();
        assertTrue(waitFor(() -> updateDialog() != null));
        String message = shadowOf(updateDialog()).getMessage().toString();
        assertTrue(message, message.contains("99.0") && message.contains("Faster typing"));

        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the enqueued requests are counted.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void sameVersionSaysNoUpdate() throws Exception {
        // Offers the installed versionName exactly, so there is nothing newer.
        offer(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        checkNow();
        assertTrue(waitFor(() -> app.getString(R.string.noupdate).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(updateDialog());
    }

    @Test
    public void closedPortSaysCheckFailed() throws Exception {
        int port;
        // Binds a socket to a free port and closes it at once, leaving a port with nothing
        // listening, so the connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + port + "/update.json");
        checkNow();
        assertTrue(waitFor(() -> app.getString(R.string.checkupdatefailed).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void updateIntervalIsSaved() {
        ActivityController<SettingsUpdateActivity> c = Robolectric.buildActivity(SettingsUpdateActivity.class).setup();
        click(c.get(), "update_cycle");
        // The first choice in the interval list is expected to be saved as 7.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        assertEquals(7, Settings.getUpdateCycle());
        // The default of -1 makes a missing UpdateCycle key fail the check.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("UpdateCycle", -1));
    }
}
