/*
 * Panel of quick keyboard settings that the IME shows as its input view in place of the keyboard.
 * init must run first: it looks up the panels, check boxes and tab buttons and attaches their
 * listeners, and refreshState later reads and updates those views. refreshState copies the current
 * Settings values into the boxes and selects the tab that matches the visible panel. show calls
 * refreshState and then hands the whole view to the IME, and onMeasure sizes the view and its two
 * panels from the keyboard view.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.R;

import java.util.ArrayList;

public class QuickSettings extends LinearLayout {
	private static String TAG = "QuickSettings";

	private TextView titleView;
	private ImageButton closeButton;

	private CheckBox keySoundBox;
	private CheckBox vibrateBox;
	private CheckBox doubleSpaceBox;
	private CheckBox autoCorrectionBox;
	private CheckBox predictionBox;
	private CheckBox autoSpaceBox;
	private CheckBox associateBox;

	private ViewGroup topPanel;
	private ViewGroup bottomPanel;
	/**
	 * These are package-visible; refreshState picks the selected tab from the primary panel's
	 * visibility.
	 */
	ViewGroup primaryPanel;
	ViewGroup secondaryPanel;

	ArrayList items = new ArrayList();

	private Handler handler = new QuickSettingsHandler(this);

	/**
	 * Always this view; isShow and show work through it.
	 */
	private ViewGroup root = this;

	public QuickSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void clearState() {
	}

	/**
	 * The sound and vibrate boxes are checked only when the feature is enabled and its level is
	 * nonzero, so an enabled feature at level 0 shows unchecked.
	 */
	final void refreshState() {
		// 音效.
		keySoundBox.setChecked(Settings.enableKeySound()
				&& Settings.getKeySound() != 0);
		// 震动.
		vibrateBox.setChecked(Settings.enableVibrate()
				&& Settings.getVibrate() != 0);

		// 双击空格.
		doubleSpaceBox.setChecked(Settings.isDoubleSpace());

		// 自动空格
		autoSpaceBox.setChecked(Settings.getEngAutoSpace());

		// 双击空格
		doubleSpaceBox.setChecked(Settings.isDoubleSpace());

		// 预测.
		predictionBox.setChecked(Settings.isPrediction());

		// 自动纠错.
		autoCorrectionBox.setChecked(Settings.isAutoCorrection());

		// 联想.
		associateBox.setChecked(Settings.isAssociate());

		// All three tabs are cleared first so exactly one ends up selected: a visible primary
		// panel selects the settings tab, and any other state selects the functions tab.
		findViewById(R.id.btn_qs_functions).setSelected(false);
		findViewById(R.id.btn_qs_settings).setSelected(false);
		findViewById(R.id.btn_qs_exit).setSelected(false);

		if (primaryPanel.getVisibility() == View.VISIBLE) {
			findViewById(R.id.btn_qs_settings).setSelected(true);
		} else {
			findViewById(R.id.btn_qs_functions).setSelected(true);
		}
	}

	/**
	 * Called by the tab listener after it swaps the panels: the boxes are synced again and the tab
	 * of the panel now shown is selected.
	 */
	final void updateViews() {
		refreshState();
	}

	/**
	 * Only asks KeyboardSwitcher to refresh prediction.
	 */
	public void hide() {
		KeyboardSwitcher.refreshPrediction();
	}

	/**
	 * init sets this, and show uses it to install this view as the input view.
	 */
	GBIme ime;

	public void init(GBIme ime) {
		this.ime = ime;

		topPanel = (ViewGroup) findViewById(R.id.top_panel);
		bottomPanel = (ViewGroup) findViewById(R.id.bottom_panel);
		primaryPanel = (ViewGroup) findViewById(R.id.primary_panel);
		secondaryPanel = (ViewGroup) findViewById(R.id.secondary_panel);

		// All seven boxes share one listener instance.
		OnClickListener checkListener = new QuickSettingsCheckListener(this);

		keySoundBox = (CheckBox) findViewById(R.id.box_enable_sound);
		vibrateBox = (CheckBox) findViewById(R.id.box_enable_vibrate);
		autoSpaceBox = (CheckBox) findViewById(R.id.box_auto_space);
		doubleSpaceBox = (CheckBox) findViewById(R.id.box_double_space);
		predictionBox = (CheckBox) findViewById(R.id.box_prediction);
		autoCorrectionBox = (CheckBox) findViewById(R.id.box_auto_correction);
		associateBox = (CheckBox) findViewById(R.id.box_associate);

		keySoundBox.setOnClickListener(checkListener);
		vibrateBox.setOnClickListener(checkListener);
		autoSpaceBox.setOnClickListener(checkListener);
		doubleSpaceBox.setOnClickListener(checkListener);
		predictionBox.setOnClickListener(checkListener);
		autoCorrectionBox.setOnClickListener(checkListener);
		associateBox.setOnClickListener(checkListener);

		// The title and the close button share a touch listener instead of using click listeners.
		OnTouchListener touchListener = new QuickSettingsTouchListener(this);

		titleView = (TextView) findViewById(R.id.title);
		closeButton = (ImageButton) findViewById(R.id.close_button);

		titleView.setOnTouchListener(touchListener);
		closeButton.setOnTouchListener(touchListener);

		final OnClickListener tabClickListener = new QuickSettingsTabListener(
				this);

		findViewById(R.id.btn_qs_exit).setOnClickListener(tabClickListener);
		findViewById(R.id.btn_qs_settings).setOnClickListener(tabClickListener);
		findViewById(R.id.btn_qs_functions).setOnClickListener(tabClickListener);
		findViewById(R.id.btn_qs_more_settings).setOnClickListener(
				tabClickListener);

		// The functions tab starts out selected, which is also what refreshState picks when the
		// primary panel is not visible.
		findViewById(R.id.btn_qs_functions).setSelected(true);

		final OnClickListener clickListener = new QuickSettingsClickListener(
				this);

		findViewById(R.id.qs_content_functions_language).setOnClickListener(clickListener);
		findViewById(R.id.qs_content_functions_skin).setOnClickListener(
				clickListener);
		findViewById(R.id.qs_content_functions_keyboard).setOnClickListener(clickListener);
		findViewById(R.id.qs_content_functions_share).setOnClickListener(clickListener);
		findViewById(R.id.qs_content_functions_feedback).setOnClickListener(clickListener);
		findViewById(R.id.qs_content_functions_edit).setOnClickListener(clickListener);
	}

	/**
	 * True only when this view is attached and it and all its ancestors are visible, as
	 * View.isShown defines.
	 */
	public boolean isShow() {
		return root.isShown();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The panel sizes come from the keyboard view rather than from the specs, so the keyboard
		// view must already have been measured.
		int width = GBIme.getInstance().getKeyboardView().getMeasuredWidth();
		int height = GBIme.getInstance().getKeyboardView().getMeasuredHeight();

		int offset = (int) this.getContext().getResources()
				.getDimension(R.dimen.tip_height);

		// The view's own width still follows the parent spec, while its height matches the
		// keyboard's.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);

		// The top panel gets tip_height and the bottom panel gets the rest: a 300-pixel keyboard
		// with a 40-pixel tip gives a 260-pixel bottom panel. Both panels are measured exactly at
		// the keyboard width.
		topPanel.measure(MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(offset,
				MeasureSpec.EXACTLY));
		bottomPanel.measure(MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height
				- offset, MeasureSpec.EXACTLY));
	}

	/**
	 * Resyncs the boxes and the tab selection.
	 */
	public void setLanguage(String lang) {
		clearState();
		refreshState();
	}

	/**
	 * The boxes are synced before the view is handed to the IME, so it never appears with stale
	 * values.
	 */
	public void show() {
		clearState();
		refreshState();

		ime.setInputView(root);
	}
}
