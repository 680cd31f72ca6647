// Stands in for the umeng feedback service's conversation screen (com.umeng.fb.ConversationActivity),
// which can't be had here: its server is out of reach, so each sent message is kept in the app's
// file feedback.txt (one message a line) and shown in the list above the text field.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real Umeng feedback screen, this one never sends messages to a service. send() trims
 * the message, turns newlines into spaces so it stays one line of the file, and appends it. The
 * message is listed only if the write succeeds, and onCreate reloads the whole list from the file.
 */
public class ConversationActivity extends Activity {
	public static final String FILE = "feedback.txt";
	private ArrayAdapter<String> sent;
	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Feedback");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		sent = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, read());
		list.setAdapter(sent);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		text = new EditText(this);
		text.setHint("Write your message");
		root.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		Button send = new Button(this);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		root.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private File file() {
		return new File(getFilesDir(), FILE);
	}

	private List<String> read() {
		try {
			return file().exists() ? new ArrayList<String>(Files.readAllLines(file().toPath(), StandardCharsets.UTF_8))
					: new ArrayList<String>();
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	private void send() {
		String message = text.getText().toString().trim().replace('\n', ' ');
		if (message.isEmpty()) return;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file(), true);
			out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
		sent.add(message);
		text.setText("");
	}
}
