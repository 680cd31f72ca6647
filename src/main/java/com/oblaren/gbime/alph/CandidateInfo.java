package com.oblaren.gbime.alph;

/**
 * One candidate of a strip or grid: the text committed when it is chosen, the text shown for it,
 * the text of its balloon, and its index in the list it came from (the engine selects by it).
 */
public class CandidateInfo {
	private int index;
	private int type;
	private int start;
	private int length;
	private String text = "";
	private String displayText;
	private String balloonText;

	public CandidateInfo() {
	}

	/**
	 * Sets every field at once. The display and balloon texts follow the text.
	 *
	 * @param index position in the source list
	 * @param type kind of candidate (0 = word)
	 * @param start start of the text in the source, if any
	 * @param length length of the text in the source, if any
	 * @param text text to commit
	 */
	public void setInfo(int index, int type, int start, int length, String text) {
		this.index = index;
		this.type = type;
		this.start = start;
		this.length = length;
		this.text = text == null ? "" : text;
		this.displayText = null;
		this.balloonText = null;
	}

	public String getText() {
		return text;
	}

	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	/** The text as shown: the committed text unless another was set. */
	public String getDisplayText() {
		return displayText != null ? displayText : text;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	/** The text of the balloon over the pressed candidate: the display text unless another was set. */
	public String getBalloonText() {
		return balloonText != null ? balloonText : getDisplayText();
	}

	public void setBalloonText(String balloonText) {
		this.balloonText = balloonText;
	}

	@Override
	public String toString() {
		return index + ":" + text;
	}
}
