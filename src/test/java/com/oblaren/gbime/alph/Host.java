/*
 * Runs the app under Robolectric as a driver steered by system properties: host.start picks either
 * an activity, opened and then clicked through by visible text, or the input method, typed into
 * with key tokens. After each step it idles the main looper, prints started intents, toasts,
 * dialogs and visible texts, and saves a PNG under target/host. open, show and root share the
 * current activity and the step counter, so a started app activity replaces the one being read and
 * pictures are numbered in order.
 */
package com.oblaren.gbime.alph;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android's part and nothing more. Started by the README's start command, e.g.
 * mvn -q test -Dtest=Host -Dhost.start=activity:com.oblaren.gbime.alph.fa.guider.GuiderMainActivity -Dhost.click=TEXT,...
 * Prints what a person would see and saves PNGs under target/host/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    /**
     * The activity whose window is read when no dialog shows; open replaces it.
     */
    private Activity current;
    /**
     * Numbers the saved pictures step0.png, step1.png and so on.
     */
    private int step;

    @Test
    public void start() throws Exception {
        String start = System.getProperty("host.start", "");
        // The folder must exist before a FileOutputStream opens a PNG in it.
        new File("target/host").mkdirs();
        // Reports external storage as mounted, so app code that checks it goes on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // -Dhost.meta=KEY=VALUE,... overrides the manifest's meta-data (the app's settings).
        for (String pair : split(System.getProperty("host.meta", ""))) {
            // Each pair splits at its first '=': "a=b=c" stores key "a" with the string value
            // "b=c" in the package's meta-data.
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                    .applicationInfo.metaData.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        if (start.startsWith("activity:")) {
            // Drops the 9-character "activity:" prefix; a class that isn't an Activity fails at
            // asSubclass.
            Class<? extends Activity> cls = Class.forName(start.substring(9)).asSubclass(Activity.class);
            open(new Intent(RuntimeEnvironment.getApplication(), cls).setAction(Intent.ACTION_MAIN));
            show("start");
            for (String text : split(System.getProperty("host.click", ""))) {
                click(text);
                show("click " + text);
            }
        } else if (start.equals("ime")) {
            ime(System.getProperty("host.keys", ""));
        } else {
            System.out.println("usage: -Dhost.start=activity:CLASS [-Dhost.click=TEXT,...] | -Dhost.start=ime [-Dhost.keys=...]");
        }
    }

    /** Binds GBIme to an EditText and types the tokens by touching the keys it shows. */
    private void ime(String keys) throws Exception {
        // -Dhost.input=N gives the text field that input type (2 number, 3 phone, 33 email, 17 URL, 129 password).
        String input = System.getProperty("host.input");
        // Integer.decode also accepts forms such as 0x21; without host.input the harness's own
        // default is used.
        ImeHarness h = input == null || input.isEmpty() ? new ImeHarness() : new ImeHarness(Integer.decode(input));
        System.out.println("== keyboard shown");
        imeState(h);
        for (String token : ImeHarness.tokens(keys)) {
            // type reports whether a key for the token was on screen.
            boolean found = h.type(token);
            System.out.println("== " + token + (found ? "" : " (no key on screen: sent as a code, or nothing matches)"));
            imeState(h);
        }
        // Lays out the views so the drawn bitmap has real sizes.
        h.layout();
        h.idle(2000); // lets animations (a check mark) end before the picture
        Bitmap bitmap = h.draw();
        File png = new File("target/host/keyboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    private static void imeState(ImeHarness h) throws Exception {
        System.out.println("keyboard: " + h.state());
        System.out.println("text: \"" + h.text() + "\"  caret: " + h.edit.getSelectionStart() + (h.edit.hasSelection() ? "-" + h.edit.getSelectionEnd() : "") + "  composing: \"" + h.composing() + "\"  candidates: " + h.candidates());
        // Only one started intent is taken for each step.
        Intent started = h.nextStarted();
        if (started != null) System.out.println("started: " + started);
        Dialog d = ShadowDialog.getLatestDialog();
        // The IME's own window is a dialog too, so it is skipped; only another showing dialog has
        // its texts printed.
        if (d != null && d != h.ime.getWindow() && d.isShowing()) {
            List<String> texts = new ArrayList<>();
            texts(d.getWindow().getDecorView(), texts);
            System.out.println("dialog: " + texts);
        }
        // Prints the feedback file's contents once the app has written it.
        File feedback = new File(h.activity.getFilesDir(), com.umeng.fb.ConversationActivity.FILE);
        if (feedback.exists()) System.out.println("feedback kept: " + new String(java.nio.file.Files.readAllBytes(feedback.toPath()), "UTF-8").trim());
        if (h.ime.voiceInput != null && h.ime.voiceInput.isShowing()) System.out.println("voice panel: listening");
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Resetting means each toast is printed once, at the step that shows it.
        ShadowToast.reset();
    }

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume; the focus change then lets
        // views that wait for window focus react.
        current = Robolectric.buildActivity(classOf(intent), intent).setup().windowFocusChanged(true).get();
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent must name a component; a missing class becomes an unchecked exception.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        // Empty pieces are dropped, so "" gives no items and "a,,b" gives a and b.
        for (String t : s.split(",")) if (!t.isEmpty()) out.add(t);
        return out;
    }

    private View root() {
        // A showing dialog is read before the activity beneath it; null when neither exists.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return current == null ? null : current.getWindow().getDecorView();
    }

    private void click(String text) {
        if (!ImeHarness.clickText(root(), text)) System.out.println("no view shows \"" + text + "\"");
        // Idling runs what the click posted before the screen is read.
        ShadowLooper.idleMainLooper();
    }

    private void show(String what) throws Exception {
        // -Dhost.wait=MS lets background work (a download) run on before the screen is read.
        for (long end = System.currentTimeMillis() + Long.getLong("host.wait", 0); ; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() >= end) break;
        }
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); // lets animations (a check mark) end
        System.out.println("== " + what);
        // Drains every started intent, but opens only classes under com.oblaren, so the last of
        // those becomes current.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (started != null) {
            System.out.println("started: " + started);
            if (started.getComponent() != null && started.getComponent().getClassName().startsWith("com.oblaren")) {
                open(started);
            }
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        if (current != null) System.out.println("activity: " + current.getClass().getName()
                + (current.isFinishing() ? " (finished)" : ""));
        View root = root();
        if (root == null) return;
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("visible: " + texts);
        // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out is drawn on 1 by 1.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/host/step" + (step++) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    private static void texts(View v, List<String> out) {
        // Collects non-empty TextView texts depth first; a hidden view ends its whole subtree.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
