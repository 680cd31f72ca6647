/*
 * Checks handwriting input: bind presses 65534 so every test starts on the pad, then tests draw
 * strokes with {draw:x,y ...} tokens and read the offered characters and the committed text.
 */
package com.oblaren.gbime.alph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblaren.gbime.alph.handwrite.HandwritePadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Handwriting: the pad over the keyboard, written characters offered and committed. */
@RunWith(RobolectricTestRunner.class)
public class HandwriteTest {
    /** A seven: the top bar, then the slant down to the left. */
    private static final String SEVEN = "{draw:20,10 50,10 80,10 60,50 40,90}";
    private ImeHarness h;

    @Before
    public void bind() {
        h = new ImeHarness();
        h.type("{code:65534}");
    }

    @After
    public void unbind() {
        h.close();
    }

    /**
     * Searches the IME window's views for the pad; the result is null once the pad has been
     * removed.
     */
    private HandwritePadView pad() {
        return ImeHarness.find(h.ime.getWindow().getWindow().getDecorView(), HandwritePadView.class);
    }

    @Test
    public void theHandwritingKeyShowsThePad() {
        assertNotNull(pad());
        assertTrue(pad().isShown());
        assertEquals(R.id.HWKeyboardView, h.keyboardView().getId());
    }

    @Test
    public void aWrittenCharacterIsOfferedAndCommitted() {
        h.type(SEVEN);
        assertEquals("7", h.candidates().get(0));
        h.type("{cand:0}");
        assertEquals("7", h.text());
        assertTrue(h.candidates().isEmpty());
    }

    @Test
    public void writingOnCommitsTheFirstOffer() {
        // A second stroke written before any choice commits the first offer for the seven, and the
        // new stroke gets its own offers.
        h.typeAll(SEVEN + "{draw:50,5 50,95}");
        assertEquals("7", h.text());
        assertFalse(h.candidates().isEmpty());
    }

    @Test
    public void theDigitsKeyLimitsTheOffers() {
        // After 65516 the same vertical stroke gives only offers whose first character is a digit.
        h.typeAll("{draw:50,5 50,95}{code:65516}{draw:50,5 50,95}");
        for (String c : h.candidates()) assertTrue(c, Character.isDigit(c.charAt(0)));
    }

    @Test
    public void theKeyboardKeyReturnsToTheKeys() {
        // 65533 takes the pad out of the window and shows the key panel again.
        h.type("{code:65533}");
        assertNull(pad());
        assertTrue(h.ime.softInputView.isShown());
    }
}
