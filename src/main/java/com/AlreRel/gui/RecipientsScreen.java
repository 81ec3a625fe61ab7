/*
 * Lets the user view and edit a list of phone-number recipients passed in through the launching
 * intent, and returns the edited list as the activity result when Back is pressed. Numbers come
 * from typed input or from the system contact picker. Each number is matched against the phone
 * contacts provider to show a name and photo; without a match it falls back to a default avatar,
 * with the number as the name. Two parallel lists, iRecipients of numbers and iContactItems of
 * display items, stay index-aligned so a list position addresses both. In read-only mode the input
 * controls are hidden and no delete menu is registered.
 */
package com.AlreRel.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.PriroRa.R;
import com.AlreRel.gui.registration.RegistrationUi;
import com.ralbetix.registration.lib.RegistrationEngine;
import com.ralbetix.registration.lib.RegistrationStatus;
import com.ralbetix.utils.FileStoreUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class RecipientsScreen extends Activity {

    /** Activity result codes */
    private static final int CONTACT_PICKER_RESULT = 1001;
    
    /** Context menu items ids */
    private static final int MENU_DELETE = 0; 
    
    /**
     * Display items shown by the adapter. Entry i describes iRecipients entry i, because every add
     * and delete touches both lists at the same position.
     */
    private ArrayList<ListItem> iContactItems;
    private EditText iInputNumberField;
    private Button iAddRecipientBtn;
    private Button iShowContactsBtn;
    private ListView iRecipientsList;
    private boolean iReadOnlyMode;
    /**
     * Phone numbers handed back to the caller. They are read from the intent extras, and
     * addContactToTheList checks this list to skip duplicates by exact string match.
     */
    private ArrayList<String> iRecipients;
    /**
     * Registration state, consulted in onBackPressed to limit unregistered use to one recipient.
     */
    RegistrationEngine iRegEngine;
    RegistrationUi iRegUi;
    
    @Override
    public void onCreate(Bundle aBundle) {
        super.onCreate(aBundle);
        setContentView(R.layout.recipients_activity);
        iRegEngine = new RegistrationEngine(this);
        iRegUi = new RegistrationUi(this, iRegEngine);
        getControls();
        prepareAddRecipientBtn();
        // Must exist before prepareRecipientsAdapter fills it and before initRecipientsList gives
        // it to the adapter. The adapter holds this same list object, so later
        // notifyDataSetChanged calls see additions and removals.
        iContactItems = new ArrayList<ListItem>();
        Bundle extras = getIntent().getExtras(); 
        iReadOnlyMode = extras.getBoolean(MsgScreen.READ_ONLY_MODE_KEY);
        iRecipients = extras.getStringArrayList(MsgScreen.RECIPIENTS_KEY);
        // Builds one display item per incoming number, in the same order, which sets up the index
        // alignment with iRecipients.
        prepareRecipientsAdapter();
        iShowContactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContacts();
            }
        });
        initRecipientsList();
        // Long-press delete is registered only when editing is allowed, and onDestroy repeats the
        // same check when unregistering.
        if (!iReadOnlyMode) {
            registerForContextMenu(iRecipientsList);
        }
        else {
            hideInputControls();
        }
    }
    
   @Override
    protected void onDestroy() {
    	super.onDestroy();
        if (!iReadOnlyMode) {
        	unregisterForContextMenu(iRecipientsList);
        }
    }

	@Override
    public void onCreateContextMenu(ContextMenu aMenu, View aView, 
            ContextMenu.ContextMenuInfo aMenuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        // info.position is the long-pressed row, used to title the menu with that contact's name.
        aMenu.setHeaderTitle(iContactItems.get(info.position).getContactName());
        String[] menuItems = getResources().getStringArray
                                                  (R.array.recipientsListContextMenu);
        for (int i = 0; i < menuItems.length; i++) {
            // Each item id is its index in the string array, so the first entry gets id 0, which
            // is what MENU_DELETE matches.
            aMenu.add(0, i, i, menuItems[i]);
        }
    }
    
    @Override
    public boolean onMenuItemSelected(int aFeatureId, MenuItem aItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        int menuItemIndex = aItem.getItemId();
        switch(menuItemIndex) {
            case MENU_DELETE : {
                // Removing the same position from both lists keeps them aligned; deleting row 1 of
                // [A, B, C] leaves [A, C] in each.
                iRecipients.remove(info.position);
                iContactItems.remove(info.position);
                ((BaseAdapter) iRecipientsList.getAdapter()).notifyDataSetChanged();
                break;
            }
            default: {break;}
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
        // Commits any number still typed in the field before the count is checked and the list
        // returned, so pressing Back includes it.
        addRecipient();
        RegistrationStatus status = iRegEngine.getRegistrationStatus();
        // Without registration only one recipient may be returned. With two or more a notification
        // is shown and the screen stays open; one or zero numbers are returned normally.
        if (!status.isRegistered() && iRecipients.size() > 1) {
            iRegUi.showNotification(R.string.reg_note_many_recipients_unavailable, null);
        }
        else {
            // The list goes back in the same intent that launched the screen, under the same key
            // it was read from.
            Intent intent = getIntent();
            intent.putExtra(MsgScreen.RECIPIENTS_KEY, iRecipients);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void prepareAddRecipientBtn() {
        iAddRecipientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRecipient();
            }
        });
    }

    private void addRecipient() {
        String recipient = iInputNumberField.getText().toString();
        // Empty input is ignored. Otherwise a provider match supplies name and photo, or else the
        // typed number serves as its own name.
        if (recipient.length() > 0) {
            ListItem contact = findContactByNumber(recipient);
            if (contact == null) {
                contact = fillDefaultListItem(recipient); 
            }
            addContactToTheList(contact);
            // The field is cleared even when the number was already listed and nothing was added.
            iInputNumberField.setText("");
        }
    }
    
    private void hideInputControls() {
        iInputNumberField.setVisibility(View.GONE);
        iAddRecipientBtn.setVisibility(View.GONE);
        iShowContactsBtn.setVisibility(View.GONE);
    }
    
    private void getControls() {
        iInputNumberField = (EditText) findViewById(R.id.inputRecipientsField);
        iAddRecipientBtn = (Button) findViewById(R.id.addRecipient);
        iRecipientsList = (ListView) findViewById(R.id.recipientsList);
        iShowContactsBtn = (Button) findViewById(R.id.showContacts);
    }

    private void initRecipientsList() {
        ListAdapter adapter = new RecipientsArrayAdapter(this, iContactItems);
        iRecipientsList.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        // Writes the current numbers into the launching intent, which onCreate reads, so a rebuilt
        // screen starts from the edits made so far.
        getIntent().putExtra(MsgScreen.RECIPIENTS_KEY, iRecipients);
    }
    
    private void showContacts () {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // The chosen contact comes back in onActivityResult under this request code.
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }
    
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, 
            Intent aData) {
        // Cancelled picks and unknown request codes are ignored.
        if (aResultCode == Activity.RESULT_OK) {
            switch (aRequestCode) {
            case CONTACT_PICKER_RESULT: {
                Uri result = aData.getData();
                getPhoneNumber(result);
                break;
            }
            default: {break;}
            }
        }
    }
    
    /**
     * Queries all phone rows of the picked contact, using the last path segment of the picked URI
     * as the contact id. No rows shows a toast. One row is added directly if its number is
     * non-empty. Several rows offer a dialog of distinct numbers. Returns null when no rows were
     * found and an empty string otherwise; the chosen number reaches the list through
     * addContactToTheList, not this return value.
     */
    private String getPhoneNumber(Uri aUri) {
        String phoneNumber = "";
        String id = aUri.getLastPathSegment();
        Cursor cursor = getContentResolver().
        query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
                ContactsContract.CommonDataKinds.Phone.
                CONTACT_ID + "=?", new String[] {id}, null);
        if (cursor.getCount() == 0) {
            String notificationNoNumber = getString(R.string.noNumberNotification);
            Toast.makeText(getBaseContext(), notificationNoNumber, Toast.LENGTH_SHORT).show();
            phoneNumber = null;
        }
        else {
            cursor.moveToFirst();
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);  
            // Name, photo and first number come from the first row; when there are several rows,
            // the dialog later replaces the number.
            final ListItem contact = fillListItem(cursor);
            if (cursor.getCount() > 1) {
                ArrayList <String> numbers = new ArrayList<String>();
                // The do-while starts on the row moveToFirst selected and keeps distinct numbers
                // in row order; rows 555-1, 555-2, 555-1 give a dialog with two entries.
                do {
                    String num = cursor.getString(phoneIndex);
                    if (!numbers.contains(num)) {
                        numbers.add(num);    
                    }
                } while (cursor.moveToNext());
                showSelectNumberDialog(contact, numbers);
            }
            else {
                if (contact.getPhoneNumber().length() > 0) {
                    addContactToTheList(contact);
                }
            }
        }
        // Closed on both branches once all reads are done.
        cursor.close();
        return phoneNumber;
     }
    
    /**
     * Lists the numbers under the contact's name. Tapping entry "which" sets that number on the
     * contact item and adds it, while dismissing without a choice adds nothing.
     */
    private void showSelectNumberDialog(final ListItem aContact, 
                                        final ArrayList<String> aNumbers) { 
        final String [] nums = convertToArray(aNumbers);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aContact.getContactName());
        builder.setItems(nums, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                aContact.setPhoneNumber(aNumbers.get(which));
                addContactToTheList(aContact);                
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void addContactToTheList(ListItem aContact) {
        // Duplicates are detected by exact string, so the same number written in another format
        // counts as new.
        boolean isNumberAdded = iRecipients.contains(aContact.getPhoneNumber());
        if (!isNumberAdded) {
            iContactItems.add(aContact);  
            iRecipients.add(aContact.getPhoneNumber());
            ((BaseAdapter) iRecipientsList.getAdapter()).notifyDataSetChanged();
        }
    }
    
    /**
     * Copies the numbers in order into the array form that AlertDialog.Builder.setItems takes.
     */
    private String [] convertToArray(ArrayList<String> aItems) {
        String [] nums = new String[aItems.size()];
        for (int i = 0; i < aItems.size(); i++) {
            nums[i] = aItems.get(i);
        }
        return nums;
    }
    
    /**
     * Runs one provider query per incoming number with an exact NUMBER match. The first matching
     * row supplies name and photo, and unmatched numbers get the default item, so each number
     * yields exactly one item, in order.
     */
    private void prepareRecipientsAdapter() {
        for (int i = 0; i < iRecipients.size(); i++) {
            Cursor cursor = getContentResolver().
            query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                    null, 
                    ContactsContract.CommonDataKinds.Phone.
                    NUMBER + "=?", new String[] {iRecipients.get(i)}, null);
            cursor.moveToFirst();
            ListItem contact;
            if (cursor.getCount() == 0) {
                contact = fillDefaultListItem(iRecipients.get(i)); 
            }
            else {
                contact = fillListItem(cursor);
            }
            cursor.close();
            iContactItems.add(contact);           
        }
    }

    /**
     * Builds an item from the cursor's current row, so callers must position the cursor first. The
     * photo is looked up by the row's contact id, with the default avatar when the contact has
     * none, and the row supplies the number and display name.
     */
    private ListItem fillListItem (Cursor aCursor) {
        int contactIdIndex = aCursor.getColumnIndex(ContactsContract.
                                                   CommonDataKinds.Phone.CONTACT_ID); 
        long contactId = aCursor.getLong(contactIdIndex);
        Bitmap contactPhoto = loadContactPhoto(getContentResolver(), contactId);
        if (contactPhoto == null) {
            contactPhoto = BitmapFactory.decodeResource(getResources(),R.drawable.default_avatar);
        }
        int phoneIndex = aCursor.getColumnIndex(ContactsContract.
                                                CommonDataKinds.Phone.NUMBER);  
        String phoneNumber = aCursor.getString(phoneIndex); 
        int contactIndex = aCursor.getColumnIndex(ContactsContract.
                                                  CommonDataKinds.Phone.DISPLAY_NAME); 
        String contactName = aCursor.getString(contactIndex);
        return new ListItem(contactPhoto, contactName, phoneNumber);
    }
    
    /**
     * The number is used as both the displayed name and the number.
     */
    private ListItem fillDefaultListItem (String aPhoneNumber) {
        Bitmap contactPhoto = BitmapFactory.decodeResource(getResources(),R.drawable.default_avatar);
        ListItem contact = new ListItem(contactPhoto, aPhoneNumber, aPhoneNumber);
        return contact;
    }

    /**
     * Returns null when no phone row has exactly this NUMBER value; otherwise builds the item from
     * the first matching row.
     */
    private ListItem findContactByNumber(String aPhoneNumber) {
        ListItem contact = null;
        Cursor cursor = getContentResolver().
        query(
               ContactsContract.CommonDataKinds.Phone.
                   CONTENT_URI, null, ContactsContract.
                   CommonDataKinds.Phone.NUMBER + "=?", 
                   new String[] {aPhoneNumber}, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            contact = fillListItem(cursor);
        }
        cursor.close();
        return contact;
    }
    
    /**
     * Builds the contact URI from the id and opens its photo stream. Returns null when the contact
     * has no photo; otherwise decodes the bitmap and closes the stream.
     */
    public Bitmap loadContactPhoto(ContentResolver aContactResolver, long aContactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aContactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(aContactResolver, 
                                                                 uri);
        if (input == null) {
            return null;
        }
        Bitmap photo = BitmapFactory.decodeStream(input);
        FileStoreUtils.closeQuietly(input);
        return photo;
    }
}
