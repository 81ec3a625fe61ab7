/*
 * Exercises RecipientsScreen, built in setUp with an empty RECIPIENTS_KEY list and editing
 * allowed, after a contact with two numbers is added to the ContactsStub. Recipients arrive two
 * ways: typed into the field and added with the addRecipient button, or picked, where pick answers
 * the contact-picker request through receiveResult. Each row is looked up in the contacts; a known
 * number shows the contact's name and icon, and an unknown one shows the number itself. Back
 * returns the list under RECIPIENTS_KEY, and more than one recipient raises the registration
 * dialog.
 */
package com.AlreRel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.AlreRel.Ui;
import com.AlreRel.stubs.ContactsStub;
import com.PriroRa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The recipients, and the one-recipient rule of an unregistered copy */
@RunWith(RobolectricTestRunner.class)
public class RecipientsScreenTest {

	private ContactsStub iContacts;
	private RecipientsScreen iScreen;
	private ListView iList;

	@Before
	public void setUp() throws Exception {
		iContacts = Ui.phone();
		// The same contact id twice, so picking contact 2 offers two numbers.
		iContacts.addPhone(2, "Jonas Lind", "+46702223344");
		iContacts.addPhone(2, "Jonas Lind", "+46705556677");
		final Intent intent = new Intent(Ui.context(), RecipientsScreen.class)
				.putStringArrayListExtra(MsgScreen.RECIPIENTS_KEY, new ArrayList<String>())
				.putExtra(MsgScreen.READ_ONLY_MODE_KEY, false);
		iScreen = Robolectric.buildActivity(RecipientsScreen.class, intent).setup().get();
		iList = (ListView) iScreen.findViewById(R.id.recipientsList);
	}

	private void type(final String aNumber) {
		((EditText) iScreen.findViewById(R.id.inputRecipientsField)).setText(aNumber);
	}

	/**
	 * Idles the main looper so the list's rows exist before child aRow is read; the other test
	 * calls it just for this, before a long click.
	 */
	private String name(final int aRow) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) iList.getChildAt(aRow).findViewById(R.id.contactName)).getText().toString();
	}

	/**
	 * Answers the picker request the way the system picker does: RESULT_OK with the contact's URI,
	 * Contacts.CONTENT_URI followed by aContactId.
	 */
	private void pick(final long aContactId) {
		iScreen.findViewById(R.id.showContacts).performClick();
		final ShadowActivity.IntentForResult request = shadowOf(iScreen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		shadowOf(iScreen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(aContactId))));
	}

	@Test
	public void typedAndPickedNumbersAreListedWithTheirContacts() throws Exception {
		type("+46701112233");
		iScreen.findViewById(R.id.addRecipient).performClick();
		assertEquals("Anna Berg", name(0));
		assertNotNull(((ImageView) iList.getChildAt(0).findViewById(R.id.contactIcon)).getDrawable());
		// A number without a contact: its row shows the number in the name field.
		type("555");
		iScreen.findViewById(R.id.addRecipient).performClick();
		assertEquals("555", name(1));

		// several numbers: a choice
		pick(2);
		final ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 is the second number added for contact 2, and that number becomes row 2.
		assertEquals(2, choice.getItems().length);
		choice.clickOnItem(1);
		assertEquals("Jonas Lind", name(2));
		assertEquals("+46705556677",
				((TextView) iList.getChildAt(2).findViewById(R.id.phoneNumber)).getText().toString());

		// no number: a toast
		pick(3);
		// A contact without a number adds nothing, so the list keeps its three rows.
		assertEquals(iScreen.getString(R.string.noNumberNotification), ShadowToast.getTextOfLatestToast());
		assertEquals(3, iList.getAdapter().getCount());

		// every look-up closes its cursor, also those of a screen opened with recipients
		Robolectric.buildActivity(RecipientsScreen.class, new Intent(Ui.context(), RecipientsScreen.class)
				.putStringArrayListExtra(MsgScreen.RECIPIENTS_KEY, new ArrayList<String>(Arrays.asList("+46701112233", "555"))))
				.setup();
		// The count covers both screens built in this test.
		assertEquals(0, iContacts.openCursors());
	}

	@Test
	public void moreThanOneRecipientNeedsRegistrationAndDeleteRemovesOne() throws Exception {
		type("+46701112233");
		iScreen.findViewById(R.id.addRecipient).performClick();
		type("555");
		// The number still in the field counts when leaving: with it there are two recipients, so
		// back shows the registration dialog and the screen stays open.
		iScreen.onBackPressed();
		Ui.waitForDialog(R.string.reg_note_many_recipients_unavailable);
		assertFalse(iScreen.isFinishing());

		name(0);
		// The long click opens a menu whose item 0 deletes the row; row 0 holds the first number
		// added.
		iList.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		iScreen.onBackPressed();
		assertTrue(iScreen.isFinishing());
		// Only the number that was left in the field comes back, so it joined the list on back.
		assertEquals("[555]", shadowOf(iScreen).getResultIntent()
				.getStringArrayListExtra(MsgScreen.RECIPIENTS_KEY).toString());
	}
}
