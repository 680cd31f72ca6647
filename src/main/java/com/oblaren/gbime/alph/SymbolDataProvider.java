package com.oblaren.gbime.alph;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The symbols of the hardware symbol panel: every page of the symbol defaults (R.xml.default_symbol,
 * tags such as punct-page-1 holding symbols separated by single spaces), in document order.
 */
public class SymbolDataProvider extends CandidateProvider {
	@Override
	protected void load(List<CandidateInfo> out) {
		Context ctx = GBIme.getInstance();
		if (ctx == null) {
			return;
		}
		addTexts(out, readSymbols(ctx, R.xml.default_symbol));
	}

	static List<String> readSymbols(Context ctx, int xmlId) {
		List<String> symbols = new ArrayList<String>();
		XmlResourceParser parser = ctx.getResources().getXml(xmlId);
		try {
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && parser.getName().indexOf("-page-") >= 0) {
					for (String s : parser.nextText().split(" ")) {
						if (s.length() > 0) {
							symbols.add(s);
						}
					}
				}
			}
		} catch (Exception e) {
			// A broken file yields the symbols read so far.
		} finally {
			parser.close();
		}
		return symbols;
	}
}
