/*
 * Shows the display name of the first contact that the contacts filter matches against the text of
 * the launching intent's data URI. The activity closes itself when nothing matches.
 */
package com.AlreRel.gui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.widget.TextView;

import com.PriroRa.R;

public class ContactsViewer extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity);
		Cursor cursor;

		Uri uri = this.getIntent().getData();
		final String searchData = uri.toString();
		// The whole data URI string is encoded and appended as filter text. The intent must carry
		// data, or the toString call on null throws.
		uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchData));

		// The contacts table has no phone number column; only the name is read.
		final String[] projection = { Contacts.DISPLAY_NAME, };

		final ContentResolver resolver = getContentResolver();
		cursor = resolver.query(uri, projection, null, null, null);

		// A null cursor or an empty result ends the activity without showing anything.
		if (cursor == null || !cursor.moveToFirst()) {
			finish();
		} else {
			final TextView record = (TextView) findViewById(R.id.contactHeader);
			int rIndex = cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME);
			record.setText(cursor.getString(rIndex));
		}
		if (cursor != null) {
			cursor.close();
		}

	}
}
