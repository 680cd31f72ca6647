/*
 * Loads a bundled legal statement into a WebView, choosing the Chinese or English HTML asset from
 * the locale's country.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class SettingsLegalStatementActivity extends Activity
{
  private final String assetPath = "file:///android_asset/";
  private final String chineseCountryCode = "CN";

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(2130903063);
    // Only country CN picks the Chinese page; a zh_TW locale, or a locale with no country, gets
    // the English one.
    String url = assetPath + (getResources().getConfiguration().locale.getCountry().compareTo(chineseCountryCode) == 0 ? "legal_statement_zh_CN.html" : "legal_statement_en.html");
    ((WebView)findViewById(2131558526)).loadUrl(url);
  }
}
