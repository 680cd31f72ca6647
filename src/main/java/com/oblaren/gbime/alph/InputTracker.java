package com.oblaren.gbime.alph;

import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.oblaren.gbime.alph.fa.log.Logger;

/**
 * Follows the editor's connection and selection for GBIme, and carries out the edit pad's keys
 * (codes 65456-65468: left, right, up, down, copy, paste, cut, select all, select mode, home,
 * end) on that connection. In select mode the arrows, home and end move the selection's end and
 * keep its start.
 */
public final class InputTracker {
	private static final String TAG = "InputTracker";
	private static InputConnection connection;
	private static int selStart;
	private static int selEnd;
	private static boolean selecting;
	private static int commits;
	private static int longDeletes;

	private InputTracker() {
	}

	public static void setConnection(InputConnection ic) {
		connection = ic;
		selecting = false;
	}

	public static void onSelectionUpdate(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd) {
		selStart = newSelStart;
		selEnd = newSelEnd;
	}

	/** A held delete that went on clearing: logged with its running count. */
	public static void onLongDelete() {
		Logger.logInfo(TAG, "long delete " + (++longDeletes));
	}

	/** An edit done straight in the editor (delete, enter, space from the edit pad). */
	public static void countCommit() {
		Logger.logInfo(TAG, "commit " + (++commits));
	}

	/** Edit pad: cursor left (65456). */
	public static void cursorLeft() {
		moveTo(selEnd - 1);
	}

	/** Edit pad: cursor right (65457). */
	public static void cursorRight() {
		moveTo(selEnd + 1);
	}

	/** Edit pad: cursor up (65458). */
	public static void cursorUp() {
		sendKey(KeyEvent.KEYCODE_DPAD_UP);
	}

	/** Edit pad: cursor down (65459). */
	public static void cursorDown() {
		sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
	}

	/** Edit pad: copy (65460). */
	public static void copy() {
		contextAction(android.R.id.copy);
	}

	/** Edit pad: paste (65461). */
	public static void paste() {
		contextAction(android.R.id.paste);
	}

	/** Edit pad: cut (65462). */
	public static void cut() {
		contextAction(android.R.id.cut);
	}

	/** Edit pad: select all (65464). */
	public static void selectAll() {
		contextAction(android.R.id.selectAll);
	}

	/** Edit pad: starts select mode at the caret (65465). */
	public static void startSelection() {
		selecting = true;
	}

	/** Edit pad: ends select mode and keeps the selection made (65466). */
	public static void endSelection() {
		selecting = false;
	}

	/** Edit pad: start of the text (65467). */
	public static void moveToStart() {
		moveTo(0);
	}

	/** Edit pad: end of the text (65468). */
	public static void moveToEnd() {
		moveTo(textLength());
	}

	private static void moveTo(int pos) {
		if (connection == null) return;
		int p = Math.max(0, Math.min(pos, textLength()));
		int start = selecting ? selStart : p;
		connection.setSelection(start, p);
		selStart = start;
		selEnd = p;
	}

	private static int textLength() {
		if (connection == null) return 0;
		ExtractedText text = connection.getExtractedText(new ExtractedTextRequest(), 0);
		return text == null || text.text == null ? selEnd : text.text.length();
	}

	private static void sendKey(int keyCode) {
		if (connection == null) return;
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private static void contextAction(int id) {
		if (connection != null) connection.performContextMenuAction(id);
	}
}
