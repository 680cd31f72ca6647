/*
 * Builds the voice panel once and keeps it for reuse; start() shows it, creates the recognizer
 * when none exists and begins listening, and the recognizer's callbacks then drive the prompt
 * text, level image and spinner. Results and errors both end through ime.hideVoiceInput(). The
 * recognizer field is shared by start(), stop() and the "speak again" click; stop() destroys it,
 * so the next start() builds a fresh one.
 */
package com.oblaren.gbime.alph;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Voice input: a panel (layout ime_voice_speech_layout) over the keyboard that listens through
 * android.speech.SpeechRecognizer. The best recognized text is committed to the editor; an error
 * shows its message and closes the panel. "Speak again" listens once more, "Cancel" closes.
 */
class VoiceInput implements RecognitionListener, View.OnClickListener {
	/**
	 * Indexed 0..3 both by prompt() and by onRmsChanged(), so every level passed in must stay
	 * below LEVELS.length.
	 */
	private static final int[] LEVELS = { R.drawable.ime_voice_speaking_voice_size_0,
			R.drawable.ime_voice_speaking_voice_size_1, R.drawable.ime_voice_speaking_voice_size_2,
			R.drawable.ime_voice_speaking_voice_size_3 };
	private final GBIme ime;
	private final View anchor;
	private final PopupWindow popup;
	private final ImageView promptImage;
	private final TextView promptText;
	private final ProgressBar progress;
	/**
	 * Null until the first start() and again after stop().
	 */
	private SpeechRecognizer recognizer;

	VoiceInput(GBIme ime, View anchor, int screenWidth, int screenHeight) {
		this.ime = ime;
		this.anchor = anchor;
		View panel = LayoutInflater.from(ime).inflate(R.layout.ime_voice_speech_layout, null);
		promptImage = (ImageView) panel.findViewById(R.id.speech_prompt_imageView);
		promptText = (TextView) panel.findViewById(R.id.speech_prompt_textView);
		progress = (ProgressBar) panel.findViewById(R.id.speech_connect_progressBar);
		panel.findViewById(R.id.about_speech_button).setOnClickListener(this);
		panel.findViewById(R.id.cancle_speech_button).setOnClickListener(this);
		// Before layout the anchor's height is still 0, so the panel falls back to a third of the
		// screen, e.g. 1920 high gives 640.
		int height = anchor != null && anchor.getHeight() > 0 ? anchor.getHeight() : screenHeight / 3;
		popup = new PopupWindow(panel, screenWidth, height);
		popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
	}

	/** Shows the panel and starts listening. */
	void start() {
		// The guard lets "speak again" call start() while the panel is already open without
		// showing it a second time.
		if (!popup.isShowing()) popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createSpeechRecognizer(ime);
			recognizer.setRecognitionListener(this);
		}
		// The spinner stays visible until onReadyForSpeech() replaces this prompt.
		prompt(R.string.voice_speech_ready_content, 0, true);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ime.getPackageName());
		// Only one result is asked for, matching onResults(), which reads just the first entry.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		recognizer.startListening(intent);
	}

	/** Stops listening and closes the panel. */
	void stop() {
		if (recognizer != null) {
			// Destroying and nulling the recognizer makes the next start() create and register a
			// new one.
			recognizer.destroy();
			recognizer = null;
		}
		if (popup.isShowing()) popup.dismiss();
	}

	boolean isShowing() {
		return popup.isShowing();
	}

	private void prompt(int textId, int level, boolean waiting) {
		promptText.setText(textId);
		promptImage.setImageResource(LEVELS[level]);
		progress.setVisibility(waiting ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.about_speech_button) {
			// The running session is cancelled first so that start() can listen again on the same
			// recognizer.
			if (recognizer != null) recognizer.cancel();
			start();
		} else {
			// Only the two panel buttons use this listener, so any other id here is the cancel
			// button.
			ime.hideVoiceInput();
		}
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		prompt(R.string.voice_speech_ready_content, 0, false);
	}

	@Override
	public void onBeginningOfSpeech() {
		prompt(R.string.voice_speech_begin_content, 1, false);
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// The recognizer reports about -2 to 10 dB; four images show the level.
		int level = Math.max(0, Math.min(LEVELS.length - 1, (int) (rmsdB / 3)));
		// E.g. 7.5 dB gives 2.5, truncated to 2; -2 dB gives -0.66, truncated to 0; 12 dB gives 4,
		// clamped to 3.
		promptImage.setImageResource(LEVELS[level]);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		prompt(R.string.voice_speech_end_content, 0, true);
	}

	@Override
	public void onError(int error) {
		// The message is shown both in the panel and as a toast, and the toast stays visible after
		// the panel closes.
		int message = errorMessage(error);
		promptText.setText(message);
		promptImage.setImageResource(R.drawable.ime_voice_speech_alert);
		Toast.makeText(ime, message, Toast.LENGTH_SHORT).show();
		ime.hideVoiceInput();
	}

	/**
	 * Any code not listed, including new recognizer error codes, falls to the unknown-error text.
	 */
	static int errorMessage(int error) {
		switch (error) {
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				return R.string.voice_speech_result_error_network_timeout;
			case SpeechRecognizer.ERROR_NETWORK:
				return R.string.voice_speech_result_network_error_content;
			case SpeechRecognizer.ERROR_AUDIO:
				return R.string.voice_speech_result_error_audio;
			case SpeechRecognizer.ERROR_SERVER:
				return R.string.voice_speech_result_error_server;
			case SpeechRecognizer.ERROR_CLIENT:
				return R.string.voice_speech_result_error_client;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				return R.string.voice_speech_result_error_speech_timeout;
			case SpeechRecognizer.ERROR_NO_MATCH:
				return R.string.voice_speech_result_error_no_match;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				return R.string.voice_speech_result_error_recognizer_busy;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				return R.string.voice_speech_result_error_insufficient_permissions;
			default:
				return R.string.voice_speech_result_unknow_error_content;
		}
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results == null ? null
				: results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// The panel closes before anything is committed; a missing, empty or blank first result
		// commits nothing.
		ime.hideVoiceInput();
		if (texts != null && !texts.isEmpty() && texts.get(0).length() > 0) ime.onText(texts.get(0));
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
