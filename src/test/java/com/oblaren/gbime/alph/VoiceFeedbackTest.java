/*
 * Drives the keyboard service through a harness built before and closed after each test. Each test
 * feeds it scripted tokens that open voice input, deliver a recognition result or a recognizer
 * error, press a hard key, or send feedback text. The tests then check the editor text, whether
 * the voice panel is showing, the latest toast, the started activity and the kept feedback file.
 */
package com.oblaren.gbime.alph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.speech.SpeechRecognizer;

import com.umeng.fb.ConversationActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Voice input and feedback. */
@RunWith(RobolectricTestRunner.class)
public class VoiceFeedbackTest {
    private ImeHarness h;

    /**
     * A new harness per test keeps editor text and the voice panel's state from carrying over;
     * unbind closes it so nothing outlives the test.
     */
    @Before
    public void bind() {
        h = new ImeHarness();
    }

    @After
    public void unbind() {
        h.close();
    }

    @Test
    public void recognizedSpeechGoesToTheEditor() {
        // The panel must already be showing when the spoken result arrives, so this token is typed
        // alone and checked before the result is fed.
        h.type("{code:65535}");
        assertTrue(h.ime.voiceInput.isShowing());
        h.type("{speak:hello world}");
        assertEquals("hello world", h.text());
        assertFalse(h.ime.voiceInput.isShowing());
    }

    @Test
    public void aRecognizerErrorShowsItsMessageAndCloses() {
        // A platform recognizer error code must show its own message string, close the panel and
        // commit nothing, which leaves the editor empty.
        h.typeAll("{code:65535}{speecherror:" + SpeechRecognizer.ERROR_NETWORK + "}");
        assertEquals(h.ime.getString(R.string.voice_speech_result_network_error_content), ShadowToast.getTextOfLatestToast());
        assertFalse(h.ime.voiceInput.isShowing());
        assertEquals("", h.text());
    }

    @Test
    public void backStopsListening() {
        // Hard key code 4 is Android's KEYCODE_BACK; sent while listening, it must close the
        // panel.
        h.typeAll("{code:65535}{hard:4}");
        assertFalse(h.ime.voiceInput.isShowing());
    }

    @Test
    public void feedbackIsWrittenAndKept() throws Exception {
        h.ime.showFeedback();
        h.type("{send:The keys are too small}");
        assertEquals(ConversationActivity.class.getName(), h.started.getComponent().getClassName());
        // The feedback text is also expected in a file under the activity's files directory, named
        // by the FILE constant; trim drops surrounding whitespace such as a trailing line break.
        File kept = new File(h.activity.getFilesDir(), ConversationActivity.FILE);
        assertEquals("The keys are too small", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8).trim());
    }
}
