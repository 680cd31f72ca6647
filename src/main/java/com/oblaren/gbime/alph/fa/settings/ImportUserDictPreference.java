/*
 * Settings entry that gathers words from the device's user dictionary, contacts and SMS messages
 * and adds phrases to the input engine's user library. A click clears the cancel flag, posts
 * message 1 to its handler and starts the import task on a new thread. The load methods fill the
 * shared lists and counters, addToUserLangLib feeds one list to the engine, and showResult reports
 * the counts in a dialog. The lists are copy-on-write, so iterating a list on one thread is not
 * disturbed by writes from another.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.UserDictionary;
import android.util.AttributeSet;

import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.text.TextUtil;
import com.oblaren.gbime.engine.InputEngine;
import com.oblaren.gbime.alph.fa.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImportUserDictPreference extends Preference {
	
	private final ProgressDialog progressDialog;
	private final Context context;
	/**
	 * One task instance is created and reused by every click, and each run gets a fresh thread.
	 */
	private Runnable importTask = new ImportDictTask(this);
	
	/**
	 * The load methods fill these counters and showResult reads them; importedCount grows by one
	 * for each phrase handed to the engine.
	 */
	int contactCount = 0;
	/**
	 * addToUserLangLib checks this before each phrase, and onClick clears it for a new run.
	 */
	boolean cancelled = false;
	int importedCount = 0;
	int wordCount = 0;
	int smsCount = 0;
	
	/**
	 * dictWords and userWords receive the same user dictionary words; showResult lists dictWords.
	 */
	List dictWords = new CopyOnWriteArrayList();
	List contactNames = new CopyOnWriteArrayList();
	List emailAddresses  = new CopyOnWriteArrayList();
	List userWords = new CopyOnWriteArrayList();
	List smsPhrases = new CopyOnWriteArrayList();
	
	final Handler handler = new ImportDictHandler(this);
	
	public ImportUserDictPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.progressDialog = new ProgressDialog(context);
		this.context = context;
	}
	
	/**
	 * The progress dialog is indeterminate and cancellable, and a new dismiss listener is attached
	 * on every show.
	 */
	final void showProgress() {
		final ProgressDialog d = this.progressDialog;
		final Context context = this.context;
		d.setTitle(this.getTitle());
		d.setMessage(context.getString(R.string.import_user_dict_progress_message));
		d.setIndeterminate(true);
		d.setOnDismissListener(new ImportDictDismissListener(this));
		d.setCancelable(true);
		d.show();
	}
	
	final void loadUserDictionary(String locale) {

		// Both lists are cleared first, so a repeated import does not double the words.
		userWords.clear();
		dictWords.clear();
		// The query has no selection, so words of every locale are read, and each one is logged
		// with its locale column.
		ContentResolver resolver = this.getContext().getContentResolver();
		Cursor cursor = resolver.query(UserDictionary.Words.CONTENT_URI,
				new String[] { UserDictionary.Words.WORD, UserDictionary.Words.LOCALE }
				, null
				, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String word = cursor.getString(0);
				userWords.add(word);
				dictWords.add(word);
				Logger.logWarning("ImportContactPreference","word: "+word+" local: "+cursor.getString(1));
			}
			cursor.close();
		}
		// A null cursor leaves wordCount at 0.
		wordCount = userWords.size();
	}

	/**
	 * Closes the progress dialog if it is still open, then shows one dialog with a headline and a
	 * line for each nonzero count.
	 */
	final void showResult() {
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		final Context context = this.context;
		final Resources res = this.context.getResources();

		final StringBuilder message = new StringBuilder();
		message.append(res.getString(R.string.find_user_dict_success));
		// A line is added only for a nonzero count, so a run that finds nothing shows just the
		// headline. For example, 3 contacts, 0 SMS phrases and 2 words give the headline, a
		// contact line, a word line and the two words indented below it.
		if (contactCount > 0) {
			message.append("\n");
			String msg = contactCount + " "
					+ res.getString(R.string.find_user_contact_success);
			message.append(msg);
		}
		if(smsCount >0 ){
			message.append("\n");
			String msg = smsCount + " "
				+ res.getString(R.string.find_user_sms_content_success);
			message.append(msg);
		}
		if (wordCount > 0) {
			message.append("\n");
			String msg = wordCount + " "
					+ res.getString(R.string.find_user_dict_word_success);
			message.append(msg);
			for (String word : (List<String>)dictWords) {
				message.append("\n   ");
				message.append(word);
			}
		}

		(new AlertDialog.Builder(context)).setTitle(this.getTitle())
				.setMessage(message.toString()).setPositiveButton(
						android.R.string.ok, new NoOpClickListener(this))
				.create().show();
	}
	
	/**
	 * Runs one email query per contact, selected by its _ID. Each contact's name and all of its
	 * addresses go into the lists, while the combined line is only logged.
	 */
	final void loadContacts(){
		contactNames.clear();
		emailAddresses.clear();
		ContentResolver cr = this.getContext().getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
		// The count is reset before the null check, so a failed query reports 0 contacts.
		contactCount = 0;
		if (cur == null) {
			return;
		}
		while (cur.moveToNext()) {
			String id = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cur
					.getString(cur
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactLine = ""+name + " ";
			contactNames.add(name);
			Cursor emails = cr.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "="
							+ id, null, null);
			while (emails != null && emails.moveToNext()) {
				String emailAddress = emails
						.getString(emails
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				
				contactLine += emailAddress+" ";
				emailAddresses.add(emailAddress);
			}
			if (emails != null) {
				emails.close();
			}
			contactLine += "\n";
			Logger.logWarning("ImportContactPreference","contact: "+contactLine);
		}
		cur.close();
		// Counts every contact row, duplicate names included.
		contactCount = contactNames.size();
	}
	
	/**
	 * Reads SMS bodies newest first and splits each one on single spaces. Each alphabetic word
	 * that is missing from the engine database is stored on its own. Runs of alphabetic words are
	 * also joined into phrases, each word prefixed with a space. A non-alphabetic word ends the
	 * current run, as does a word that would bring the buffer to 31 characters or more.
	 */
	final void loadSms(){
		smsPhrases.clear();
		ContentResolver cr = this.getContext().getContentResolver();
		Uri smsInbox = Uri.parse("content://sms/");
		String[] projection = new String[] { "body" };
		Cursor cur = cr.query(smsInbox, projection, null, null, "date desc");
		StringBuffer sb = new StringBuffer();
		smsCount = 0;
		if (cur == null) {
			return;
		}
		while (cur.moveToNext()) {
			sb.setLength(0);
			String smsBody = cur.getString(0);
			String[] bodyWords = smsBody.split(" ");
			Logger.logWarning("ImportContactPreference","sms: "+smsBody);
			for(String word:bodyWords){
				if(TextUtil.isAlphabetWord(word)){
					if(!InputEngine.isInDatabase(word)){
						smsPhrases.add(word);
						Logger.logWarning("ImportContactPreference","sms word: "+word);
					}
					// For example, a 27-character buffer plus a 4-letter word gives 31, which is
					// not below 31. The buffer is then stored as a phrase and emptied, and the
					// word is not appended to it.
					if(sb.length()+word.length()<31){
						sb.append(' ');
						sb.append(word);
					}else{
						String phrase = sb.toString();
						Logger.logWarning("ImportContactPreference","sms phrase: "+phrase);
						smsPhrases.add(phrase);
						sb.setLength(0);
					}
					continue;
				}else if(sb.length()>0){
					String phrase = sb.toString();
					Logger.logWarning("ImportContactPreference","sms phrase2: "+phrase);
					smsPhrases.add(phrase);
					sb.setLength(0);
				}
			}
			// The run left at the end of a message becomes one more phrase, so a phrase never
			// spans two messages.
			if(sb.length()>0){
				smsPhrases.add(sb.toString());
			}
		}
		cur.close();
		// smsCount counts single words and joined phrases together.
		smsCount = smsPhrases.size();
	}
	
	
	/**
	 * Switches the engine to the given language, then adds the phrases in order. Once cancelled is
	 * set it stops before the next phrase, and phrases already added stay. Returns true in every
	 * case.
	 */
	public boolean addToUserLangLib(int language,List phrases){
		
		InputEngine.setLanguage(language,6);
		for(String phrase: (List<String>)phrases){
			if(cancelled){
				break;
			}
			InputEngine.addUserPhrase(language, phrase);
			importedCount++;
		}
		return true;
	}
	

	/**
	 * Only closes the progress dialog; the cancelled flag is not changed here.
	 */
	public void cancel() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick() {
		this.cancelled = false;

		// 显示进度.
		this.handler.sendMessage(this.handler.obtainMessage(1));

		// 处理词库导入.
		new Thread(importTask).start();
	}
}
