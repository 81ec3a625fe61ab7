/*
 * Shows a screen whose one text view holds the contents of the raw help resource. onCreate must
 * call setContentView before findViewById, because the view exists only after the layout is set.
 * It then fills the view with the UTF-8 string that readHelpText decodes.
 */
package com.AlreRel.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.PriroRa.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Shows the help text of the application, read from the raw help resource.
 */
public class Help extends Activity {

	/** Called when the activity is starting. Loads the layout and fills in the help text. */
	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.help);
		setTitle(R.string.helpTitle);

		final TextView helpText = (TextView) findViewById(R.id.viewHelp);
		helpText.setText(readHelpText());
	}

	/**
	 * Reads the raw help resource as UTF-8 text
	 * @return help text, empty if it could not be read
	 */
	private String readHelpText() {
		final ByteArrayOutputStream text = new ByteArrayOutputStream();
		final InputStream input = getResources().openRawResource(R.raw.help);
		try {
			final byte[] buffer = new byte[1024];
			int count;
			// Copies in chunks of up to 1024 bytes until read returns -1 at the end. Only count
			// bytes of each chunk are written, so a short last read adds no stale bytes from an
			// earlier chunk.
			while ((count = input.read(buffer)) != -1) {
				text.write(buffer, 0, count);
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(text.toByteArray(), Charset.forName("UTF-8"));
	}
}
