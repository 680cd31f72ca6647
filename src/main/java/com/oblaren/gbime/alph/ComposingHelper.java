package com.oblaren.gbime.alph;

import android.view.inputmethod.InputConnection;

/**
 * The editor's connection, with the text the service composes in it.
 */
public final class ComposingHelper {
	private static final int WORD_LOOKUP = 48;

	private static InputConnection connection;
	private static final StringBuilder composingBuffer = new StringBuilder();
	private static String lastComposedText = "";

	private ComposingHelper() {
	}

	public static void setConnection(InputConnection ic) {
		connection = ic;
		composingBuffer.setLength(0);
	}

	public static InputConnection getConnection() {
		return connection;
	}

	/** Sets the editor's composing text. */
	public static void setComposing(CharSequence text, int newCursorPosition) {
		composingBuffer.setLength(0);
		if (text != null) {
			composingBuffer.append(text);
		}
		if (connection != null) {
			connection.setComposingText(text == null ? "" : text, newCursorPosition);
		}
	}

	/** Leaves the composing text in the editor as typed and forgets it. */
	public static void clearComposing() {
		if (connection != null) {
			connection.finishComposingText();
		}
		composingBuffer.setLength(0);
	}

	public static void commitText(CharSequence text, int newCursorPosition) {
		composingBuffer.setLength(0);
		if (connection != null) {
			connection.commitText(text, newCursorPosition);
		}
	}

	/**
	 * The text composed in the editor: what setComposing set, or after getComposingText the part
	 * of the word that follows the cursor (the part a replacement of the word must remove).
	 */
	public static CharSequence getComposingBuffer() {
		return composingBuffer;
	}

	/**
	 * The part before the cursor of the word at the cursor ("" when none). The whole word is kept
	 * for getLastComposedText, and its part after the cursor becomes the composing buffer.
	 */
	public static String getComposingText() {
		String before = "";
		String after = "";
		if (connection != null) {
			CharSequence b = connection.getTextBeforeCursor(WORD_LOOKUP, 0);
			CharSequence a = connection.getTextAfterCursor(WORD_LOOKUP, 0);
			if (b != null) {
				int i = b.length();
				while (i > 0 && isWordChar(b.charAt(i - 1))) {
					i--;
				}
				before = b.subSequence(i, b.length()).toString();
			}
			if (a != null && before.length() > 0) {
				int i = 0;
				while (i < a.length() && isWordChar(a.charAt(i))) {
					i++;
				}
				after = a.subSequence(0, i).toString();
			}
		}
		lastComposedText = before + after;
		composingBuffer.setLength(0);
		composingBuffer.append(after);
		return before;
	}

	/** The whole word that getComposingText found last. */
	public static String getLastComposedText() {
		return lastComposedText;
	}

	/** The caps mode the editor asks for at the cursor; 0 = none. */
	public static int capsModeFor(int inputType) {
		if (connection == null || inputType == 0) {
			return 0;
		}
		return connection.getCursorCapsMode(inputType);
	}

	private static boolean isWordChar(char c) {
		return Character.isLetter(c) || c == '\'' || c == '\u200c';
	}
}
