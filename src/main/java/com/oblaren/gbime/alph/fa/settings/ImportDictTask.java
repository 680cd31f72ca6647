/*
 * Imports words into the user lexicon of each enabled language, choosing the source from the
 * preference key: contacts plus e-mail addresses, the user dictionary, or SMS. It then posts
 * message 2 so that ImportDictHandler shows the result. The cancelled flag, set by
 * ImportDictDismissListener, stops the loop between languages and suppresses the result message.
 */
package com.oblaren.gbime.alph.fa.settings;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;

class ImportDictTask
  implements Runnable
{
  final ImportUserDictPreference preference;

  ImportDictTask(ImportUserDictPreference preference)
  {
    this.preference = preference;
  }

  public void run()
  {
    this.preference.importedCount = 0;
    String key = this.preference.getKey();
    // The source is reloaded for every language, so with two enabled languages the contacts are
    // read twice and added once to each lexicon.
    for (String language : Settings.getLanguagesArray())
    {
      if (this.preference.cancelled)
        break;
      AlphabetInfo alphabetInfo = InputMethodConfigLoader.findLanguage(language);
      if (alphabetInfo != null)
      {
        int languageId = alphabetInfo.getLanguageId();
        if (key.equals("import_udb_contact"))
        {
          this.preference.loadContacts();
          this.preference.addToUserLangLib(languageId, this.preference.contactNames);
          this.preference.addToUserLangLib(languageId, this.preference.emailAddresses);
        }
        else if (key.equals("import_udb_userdict"))
        {
          this.preference.loadUserDictionary(null);
          this.preference.addToUserLangLib(languageId, this.preference.userWords);
        }
        else if (key.equals("import_udb_sms"))
        {
          this.preference.loadSms();
          this.preference.addToUserLangLib(languageId, this.preference.smsPhrases);
        }
      }
    }
    if (!this.preference.cancelled)
      this.preference.handler.sendMessage(this.preference.handler.obtainMessage(2));
  }
}
