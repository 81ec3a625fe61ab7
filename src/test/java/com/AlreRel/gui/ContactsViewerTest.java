/*
 * Opens ContactsViewer with a name or number as the intent's data and checks which stub contact
 * its header shows. A lowercase part of a name finds the contact whose name contains it, and a
 * full number finds the second contact. A query matching nobody makes the activity finish at once.
 */
package com.AlreRel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.AlreRel.Ui;
import com.PriroRa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contact viewer */
@RunWith(RobolectricTestRunner.class)
public class ContactsViewerTest {

	private static ContactsViewer view(final String aData) {
		final Intent intent = new Intent(Ui.context(), ContactsViewer.class).setData(Uri.parse(aData));
		return Robolectric.buildActivity(ContactsViewer.class, intent).setup().get();
	}

	@Test
	public void showsTheFirstMatchingContactOrCloses() throws Exception {
		// A second contact is added so the lookup by number has to choose between two.
		Ui.phone().addPhone(2, "Annika Holm", "+46702223344");
		final ContactsViewer viewer = view("anna");
		assertFalse(viewer.isFinishing());
		assertEquals("Anna Berg", ((TextView) viewer.findViewById(R.id.contactHeader)).getText().toString());
		assertEquals("Annika Holm", ((TextView) view("+46702223344").findViewById(R.id.contactHeader)).getText().toString());
		assertTrue(view("Zed").isFinishing());
	}
}
