/*
 * Dialog-style screen for editing one key of the IME's custom symbol keyboard. It reads the key
 * code from the launching intent and fills two fields with the key's current symbol and display
 * text. Confirm writes both texts back to that keyboard, closes the screen and records a usage
 * event; cancel only closes it. It depends on GBIme.getInstance() returning the running IME.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.UsageTracker;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolCustomKeyboard;

public final class CustomSymbolActivity extends Activity implements View.OnClickListener{
	private EditText symbolEditText;
	private EditText displayEditText;
	private int code;
	private AlphabetSymbolCustomKeyboard symbolKeyboard;
	
	@Override
	public void onClick(View view){
		switch (view.getId()){
			case R.id.confirm:
				// Both texts are stored as typed, empty strings included, under the code read in
				// onCreate.
				String symbol = symbolEditText.getText().toString();
				String display = displayEditText.getText().toString();
				symbolKeyboard.setSymbol(code, symbol, display);
				finish();
				UsageTracker.recordEvent("user_define_symbols");
				break;
			case R.id.cancel:
				finish();
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_symbol_edit);
		
		final Configuration config = getResources().getConfiguration();
		// In landscape the soft keyboard is kept hidden; in portrait it is forced visible.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		symbolKeyboard= GBIme.getInstance().getCustomSymbolKeyboard();
		//Set Activity Layout and Style
		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		// The window takes 88% of the display width, rounded down by the cast: a 720-pixel display
		// gives 633. Full opacity and zero dim leave the screen behind it undarkened.
		attr.width = (int)(defaultDisplay.getWidth() * 0.88);
		attr.alpha =  1.0f;
		attr.dimAmount = 0.0f;
		getWindow().setAttributes(attr);
		
		Intent intent = getIntent();
		// A missing code extra falls back to 0.
		code = intent.getIntExtra("code", 0);
		String symbol = symbolKeyboard.getSymbol(code);
		String display= symbolKeyboard.getSymbolDisplay(code);
		
		
		symbolEditText = (EditText)this.findViewById(R.id.symbol);
		displayEditText = (EditText)this.findViewById(R.id.symbol_display);
		symbolEditText.setText(symbol);
		// The cursor is placed at the end of the symbol text, so getSymbol must return a non-null
		// string for this code.
		symbolEditText.setSelection(symbol.length());
		displayEditText.setText(display);
		Button confirm = (Button)this.findViewById(R.id.confirm);
		Button cancel = (Button)this.findViewById(R.id.cancel);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
}
