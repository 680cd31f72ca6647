package com.oblaren.gbime.alph.handwrite;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.oblaren.gbime.alph.Alphabet;
import com.oblaren.gbime.alph.BalloonHint;
import com.oblaren.gbime.alph.CandidateActionListener;
import com.oblaren.gbime.alph.CandidateInfo;
import com.oblaren.gbime.alph.CandidateView;
import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.GBKeyboardView;
import com.oblaren.gbime.alph.KeyActionListener;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.PhraseCandidateProvider;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.engine.InputEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The handwriting overlay (layout full_handwrite_container): a candidate strip, the writing pad and
 * the handwriting keyboard, shown as the service's input view in place of the soft keyboards.
 * Strokes go to InputEngine.handwriteInput; a pause after the pen lifts asks for the recognizer's
 * characters, which fill the strip. Touching one commits it and clears the pad; writing on while
 * characters are offered commits the first. The keyboard's keys go to the service, except the
 * recognition-range keys (65514 all, 65515 letters, 65516 digits), which set the engine's range.
 */
public class HandwriteSoftInputView implements HandwritePadView.StrokeListener, CandidateActionListener,
		KeyActionListener {
	/** Pause after the last pen-up before the strokes are recognised. */
	static final long RECOGNIZE_DELAY = 600L;
	private final GBIme ime;
	private final View root;
	private final HandwritePadView pad;
	private final CandidateView candidates;
	private final GBKeyboardView keyboardView;
	private final PhraseCandidateProvider results = new PhraseCandidateProvider();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable recognize = new Runnable() {
		@Override
		public void run() {
			recognize();
		}
	};
	private boolean hasStrokes;
	private boolean offered;

	public HandwriteSoftInputView(GBIme ime) {
		this.ime = ime;
		root = ime.getLayoutInflater().inflate(R.layout.full_handwrite_container, null);
		pad = (HandwritePadView) root.findViewById(R.id.handwrite_pad);
		pad.setStrokeListener(this);
		candidates = (CandidateView) root.findViewById(R.id.candidate_view);
		candidates.setContainer((ViewGroup) root);
		candidates.setScroller((HorizontalScrollView) root.findViewById(R.id.CandidateScrollView1));
		candidates.setBalloonHint(new BalloonHint(ime, candidates, 0));
		candidates.setCandidateProvider(results);
		candidates.setOnCandInfoActionListener(this);
		keyboardView = (GBKeyboardView) root.findViewById(R.id.HWKeyboardView);
		keyboardView.setOnKeyboardActionListener(this);
	}

	/** Shows the pad with the current handwriting keyboard as the service's input view. */
	public void show() {
		Alphabet current = KeyboardSwitcher.getCurrentInputMethodInstance();
		if (current != null && current.getKeyBoard() != null) keyboardView.setKeyboard(current.getKeyBoard());
		clear();
		ime.setInputView(root);
		ime.setCandidatesViewShown(false);
	}

	/** Drops what was written; the service puts its own input view back. */
	public void hide() {
		clear();
	}

	public CandidateView getCandidateView() {
		return candidates;
	}

	private void clear() {
		handler.removeCallbacks(recognize);
		if (hasStrokes) InputEngine.handwriteInput(0, 0, 3);
		hasStrokes = false;
		offered = false;
		pad.clear();
		results.setCandidates(null);
		candidates.showCandidates();
	}

	private void recognize() {
		if (!hasStrokes) return;
		InputEngine.handwriteInput(0, 0, 2);
		hasStrokes = false;
		String chars = InputEngine.getHandwriteResult();
		List<String> list = new ArrayList<String>();
		for (int i = 0; chars != null && i < chars.length(); i++) {
			if (chars.charAt(i) != 0) list.add(String.valueOf(chars.charAt(i)));
		}
		results.setCandidates(list);
		offered = !list.isEmpty();
		candidates.showCandidates();
	}

	private void commit(String text) {
		clear();
		ime.onText(text);
	}

	private boolean commitFirst() {
		if (!offered) return false;
		CandidateInfo first = candidates.getCandidateInfoById(0);
		commit(first.getText());
		return true;
	}

	@Override
	public void onPenDown() {
		handler.removeCallbacks(recognize);
		if (!hasStrokes) commitFirst();
	}

	@Override
	public void onPoint(int x, int y) {
		hasStrokes = true;
		InputEngine.handwriteInput(x, y, 0);
	}

	@Override
	public void onPenUp() {
		InputEngine.handwriteInput(0, 0, 1);
		handler.postDelayed(recognize, RECOGNIZE_DELAY);
	}

	@Override
	public void onChooseCandInfo(CandidateInfo info, View view) {
		commit(info.getText());
	}

	@Override
	public void onKey(int primaryCode, int[] codes, CharSequence label, boolean multitap) {
		if (primaryCode >= 65514 && primaryCode <= 65516) {
			InputEngine.setHwLanguage(primaryCode);
			clear();
		} else if (primaryCode == 65504 && (offered || hasStrokes)) {
			clear();
		} else if ((primaryCode == 65505 || primaryCode == 65506) && commitFirst()) {
			return;
		} else {
			ime.onKey(primaryCode, codes, label, multitap);
		}
	}

	@Override
	public void onText(CharSequence text) {
		commitFirst();
		ime.onText(text);
	}

	@Override
	public void onPress(int primaryCode) {
		ime.onPress(primaryCode);
	}

	@Override
	public void onKeyCommitted(int primaryCode) {
		ime.onKeyCommitted(primaryCode);
	}

	@Override
	public void onModifierPress(int primaryCode) {
		ime.onModifierPress(primaryCode);
	}

	@Override
	public void onModifierRelease(int primaryCode) {
		ime.onModifierRelease(primaryCode);
	}

	@Override
	public void onMultitapFinished(int primaryCode) {
		ime.onMultitapFinished(primaryCode);
	}

	@Override
	public void onFirstAction() {
	}

	@Override
	public void onSecondAction() {
	}

	@Override
	public void onThirdAction() {
		ime.onThirdAction();
	}
}
