/*
 * Serves phone, name-filter and photo queries from rows the test adds, and keeps every cursor it
 * returns so that openCursors can count the ones still open.
 */
package com.AlreRel.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It answers the queries the app makes, from the rows its caller adds: phone rows selected by
 * NUMBER=? or CONTACT_ID=?, Contacts.CONTENT_FILTER_URI filtered by name or number, and a contact's
 * photo (none unless one was given). Like the provider, it refuses a column that the queried table
 * lacks. It counts the cursors it hands out that are still open. Built with the tests only, never
 * into the app.
 */
public class ContactsStub extends ContentProvider {

	/** phone rows: contact id, number, display name */
	private final List<Object[]> iPhones = new ArrayList<Object[]>();
	private final Map<Long, byte[]> iPhotos = new HashMap<Long, byte[]>();
	private final List<Cursor> iCursors = new ArrayList<Cursor>();

	/** Registers a new, empty address book for the contacts authority */
	public static ContactsStub install() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	/** Adds one phone number of a contact; call again for a contact's further numbers */
	public void addPhone(final long aContactId, final String aName, final String aNumber) {
		iPhones.add(new Object[] { aContactId, aNumber, aName });
	}

	/** Gives a contact a photo, as encoded image bytes */
	public void setPhoto(final long aContactId, final byte[] aPhoto) {
		iPhotos.put(aContactId, aPhoto);
	}

	/** The number of cursors handed out and not closed */
	public int openCursors() {
		int open = 0;
		for (final Cursor cursor : iCursors) {
			open += cursor.isClosed() ? 0 : 1;
		}
		return open;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(final Uri aUri, final String[] aProjection, final String aSelection,
			final String[] aSelectionArgs, final String aSortOrder) {
		final List<String> path = aUri.getPathSegments();
		final MatrixCursor cursor;
		if (path.get(path.size() - 1).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
			// contacts/<id>/photo
			cursor = new MatrixCursor(new String[] { Contacts.Photo.PHOTO });
			final byte[] photo = iPhotos.get(Long.valueOf(path.get(1)));
			if (photo != null) {
				cursor.addRow(new Object[] { photo });
			}
		} else if (path.size() > 2 && path.get(1).equals("filter")) {
			// contacts/filter/<text>: names containing the text, or numbers equal to it
			final String text = aUri.getLastPathSegment().toLowerCase(Locale.ROOT);
			cursor = new MatrixCursor(new String[] { Contacts.DISPLAY_NAME });
			for (final Object[] row : iPhones) {
				if (((String) row[2]).toLowerCase(Locale.ROOT).contains(text) || row[1].equals(text)) {
					cursor.addRow(new Object[] { row[2] });
				}
			}
		} else {
			// data/phones, selected by "<column>=?"
			final int column = aSelection.startsWith(Phone.CONTACT_ID) ? 0 : 1;
			cursor = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME });
			for (final Object[] row : iPhones) {
				if (String.valueOf(row[column]).equals(aSelectionArgs[0])) {
					cursor.addRow(row);
				}
			}
		}
		for (int i = 0; aProjection != null && i < aProjection.length; i++) {
			if (cursor.getColumnIndex(aProjection[i]) < 0) {
				throw new IllegalArgumentException("Invalid column " + aProjection[i]);
			}
		}
		iCursors.add(cursor);
		return cursor;
	}

	@Override
	public String getType(final Uri aUri) {
		// Gives null for every URI, unlike the contacts provider, which names a MIME type for its
		// tables.
		return null;
	}

	@Override
	public Uri insert(final Uri aUri, final ContentValues aValues) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(final Uri aUri, final String aSelection, final String[] aSelectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(final Uri aUri, final ContentValues aValues, final String aSelection,
			final String[] aSelectionArgs) {
		throw new UnsupportedOperationException();
	}
}
