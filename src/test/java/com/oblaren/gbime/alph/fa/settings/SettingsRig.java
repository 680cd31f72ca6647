/*
 * Shared helpers for the settings tests. They reset the Settings singleton and reload the input
 * method config before each test, bind Settings to the default preferences when no screen does,
 * click a preference and drain the main looper, poll for background work, and serve fixed rows
 * from a fake content provider.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.oblaren.gbime.alph.InputMethodConfigLoader;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the settings tests share: a fresh Settings per test, clicks on rows, waiting for workers. */
public final class SettingsRig {
    private SettingsRig() {}

    /** Settings keeps its state in statics that outlive a test's application: start each test afresh. */
    public static void freshSettings() throws Exception {
        // The instance counter is zeroed along with the singleton, so each test counts from 0.
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field count = Settings.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        Application app = RuntimeEnvironment.getApplication();
        // Config is reloaded against this test's application; the language screens list what it
        // loads.
        InputMethodConfigLoader.initialize(app);
    }

    /**
     * Creates or fetches Settings over the default preferences so tests that open no screen can
     * use its static getters and setters.
     */
    static void take() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(app), app);
    }

    /**
     * Clicks through the screen that holds the preference, then idles the looper so any dialog,
     * toast or started activity is in place; throws NullPointerException if no preference has that
     * key.
     */
    static Preference click(PreferenceActivity activity, String key) {
        Preference p = activity.findPreference(key);
        p.performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /**
     * Tries 200 times with 25 ms sleeps, about 5 seconds, then returns false instead of failing,
     * so the caller asserts with its own message.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** Serves fixed rows, the way the system's user dictionary, contacts or messages provider would. */
    static class RowsProvider extends ContentProvider {
        /**
         * Each row must give one value per column, in the same order.
         */
        final String[] columns;
        final Object[][] rows;

        RowsProvider(String[] columns, Object[]... rows) {
            this.columns = columns;
            this.rows = rows;
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            for (Object[] row : rows) c.addRow(row);
            return c;
        }

        /**
         * Writes are no-ops: nothing is stored and the counts are zero.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
