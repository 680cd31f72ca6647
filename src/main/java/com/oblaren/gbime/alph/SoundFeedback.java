package com.oblaren.gbime.alph;

import android.content.Context;
import android.media.AudioManager;

import com.oblaren.gbime.alph.fa.settings.Settings;

public final class SoundFeedback {
	private AudioManager audioManager;
	private Context context;
	private boolean silentMode;
	private static SoundFeedback instance = null;

	/**
	 * Returns null while no instance exists and context is null.
	 */
	public static SoundFeedback getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new SoundFeedback(context);
		}
		return instance;
	}

	private SoundFeedback(Context context) {
		this.context = context;
		refreshRingerMode();
	}

	public void refreshRingerMode() {
		if (audioManager == null) audioManager =
					(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Silent mode is read only here, so callers refresh it when the ringer changes.
		silentMode = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
	}

	public void playKeySound() {
		if (audioManager == null) refreshRingerMode();
		// The ringer in silent mode mutes the key sound.
		if (silentMode) return;
		boolean sound = Settings.isSoundSystem();
		if (sound) {
			// follow the ring stream volume
			float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Follows the ring stream, less 0.1 but never below 0, since a negative volume plays at
			// the default one. Ring at 7 of 7 plays at 0.9, and ring at 0 plays at 0.
			float volume = audioManager.getStreamVolume(AudioManager.STREAM_RING) / max;
			volume = Math.max(volume - 0.1f, 0.0f);
			audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, volume);
		}
		else {
			// The key sound setting is divided by 4, less 0.1. Level 2 gives 0.4, and level 0
			// plays nothing.
			float volume = Settings.getKeySound() / 4.0f;
			if (volume != 0.0f) volume -= 0.1;
			if (volume > 0.0f) audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, volume);
		}
	}

	public boolean isSilentMode() {
		return this.silentMode;
	}
}
