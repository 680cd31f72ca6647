/*
 * Checks that checkUpdate leaves the last update time alone inside a seven-day cycle and moves it
 * forward once the cycle has passed.
 */
package com.oblaren.gbime.alph;

import com.oblaren.gbime.alph.fa.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.oblaren.gbime.alph.KeyboardMenusTest.bind;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The keyboard checks for updates once the chosen interval has passed, and only then. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateCheckTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void checksOnlyWhenTheIntervalHasPassed() throws Exception {
        GBIme ime = bind("");
        Settings.setUpdateCycle(7);
        // Six days ago is inside the seven-day cycle, so the stored time must stay as it was.
        long recent = System.currentTimeMillis() - 6 * DAY;
        Settings.setLastUpdateTime(recent);
        ime.checkUpdate();
        // The pause and the looper run give a check that should not happen a chance to show
        // itself.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(recent, Settings.getLastUpdateTime());

        long old = System.currentTimeMillis() - 8 * DAY;
        Settings.setLastUpdateTime(old);
        ime.checkUpdate();
        // Polls up to 100 times, 25 ms apart, until the stored time changes.
        for (int i = 0; i < 100 && Settings.getLastUpdateTime() == old; i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(Settings.getLastUpdateTime() > old);
    }
}
