package com.AlreRel.gui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.PriroRa.R;
import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Engine;
import com.AlreRel.engine.Message;
import com.AlreRel.engine.MessageEngine;
import com.AlreRel.engine.ServiceStateListener;
import com.AlreRel.gui.registration.RegistrationUi;
import com.ralbetix.registration.lib.RegistrationEngine;
import com.ralbetix.registration.lib.RegistrationStatus;

/**
 * This is the main activity class for the whole application.
 */
public class MainScreen extends ListActivity {

	/** application name */
	public static final String APP_NAME = "Msg-In-Time";
	
	/** defines application version */
	public static final String APP_VERSION = "1.00.016";
	
	/** refers to engine */
	private static Engine iEngine;
	
	/** keeps broadcast receiver instance */
	private BroadcastReceiver iMessageStateChangedReceiver;
	
	/** keeps registration engine */
	private RegistrationEngine iRegEngine;
	
	/** section of ui related to registration */
	private RegistrationUi iRegUi;
	
	/** represents message that is currently selected from the list */
	private Message iSelectedMsg;

	/** context menu item ids */
	private final int MENU_DELETE = 0;
	/**
	 * Context menu item ids are array indexes, so every cm_ array must list delete at 0 and
	 * pause/start at 1.
	 */
	private final int MENU_PAUSE_START = 1;

	/** Called when the activity is first created.
	 * Prepares engine class
	 * 
	 * Loads data from the DB 
	 * At the end registers for the context menu, so the context menu will be shown for corresponding component.
	 */
	@Override
	public void onCreate(final Bundle aBundle) {
		super.onCreate(aBundle);
        setContentView(R.layout.main);
        
        // prepare engine
        iEngine = new Engine(this);
        
        // register telephony service state change
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The listener receives this activity as its context.
        final ServiceStateListener listener = new ServiceStateListener(this);
        final int events = PhoneStateListener.LISTEN_SERVICE_STATE;
        telephony.listen(listener, events);
        		
		// Runs before onResume, which reloads the list again.
		loadData();
		
		// init the broadcast receiver to get the information about data changes
		initMessageStateChangedReceiver();
				
		//registers for a context menu to be shown at long click
        registerForContextMenu(getListView());
        
        // Must run in onCreate: onResume and the menus use iRegEngine. The observer may finish the
        // activity at once.
        performRegistrationStage();
    }
	
	private void performRegistrationStage() {
		// creates registration engine 
		iRegEngine = new RegistrationEngine(this);
		// sets credentials (application name, app version) to verify application
		iRegEngine.setCredentials(APP_NAME, APP_VERSION);        
		iRegUi = new RegistrationUi(this, iRegEngine);
		iRegUi.handleApplicationStart(new RegistrationUi.Observer() {
			@Override
			public void onExitRequired() {
				finish();
			}
			@Override
			public void onContinueWorking() {
			}
		});
	}
	
	/** 
	 * 
	 * Cancels context menu registration. close DB connection
	 */
	@Override	
	public void onDestroy() {
		super.onDestroy();
		// Closed after super.onDestroy.
		iEngine.closeDbEngine();
		iEngine = null;
		unregisterForContextMenu(getListView());
	}
	
	/** 
	 * Called if the activity loses focus.
	 * 
	 * Unregister a Receiver for a run-time-registered component.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registerReceiver in onResume; list updates arrive only while this screen is
		// in front.
		unregisterReceiver(iMessageStateChangedReceiver);
	}
	
	/** 
	 * Called when the activity will start interacting with the user.
	 * At this point the activity is at the top of the activity stack, with user input going to it.
	 * 
	 * Updates registration status and reloads the list. Uses utility method loadData()
	 * 
	 * Registers receiver to receive messages
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so menu preparation and delete handling see the current
		// status.
		iRegEngine.updateRegistrationStatus();
        loadData();
		// Only broadcasts with action "UPDATE_ICONS" reload the list.
		registerReceiver(iMessageStateChangedReceiver, new IntentFilter(MessageEngine.ACTION_UPDATE_ICONS));
	}
	
	/** 
	 * Called if the activity is becoming visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/** 
	 * Opens the clicked message for viewing or editing depending on its state.
	 */
	@Override
	protected void onListItemClick(final ListView aListView, final View aView, final int aPos, final long aId) {
		super.onListItemClick(aListView, aView, aPos, aId);
		// gets cursor to access received msg to get its ID
        final Cursor cursor = (Cursor) getListAdapter().getItem(aPos);
        // getItem positions the cursor on the clicked row.
        int columnIndex = cursor.getColumnIndex(DbEngine.KEY_ROWID);
        final int msgId = cursor.getInt(columnIndex);
        
        // checks msg state and initializes event type for msg screen
        final boolean isReadOnly = isMsgReadOnly(msgId);        
        if (isReadOnly) {
        	// Event types for MsgScreen: 0 new, 1 editable, 2 read-only.
        	viewMsg(MsgScreen.VIEW_MSG, msgId);        	
        } else {
        	viewMsg(MsgScreen.MODIFY_MSG, msgId);        	
        }
	}
	
	/** 
	 * Create menu from XML resource.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu aMenu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, aMenu);
        return true;
    }
		
	@Override
	public boolean onPrepareOptionsMenu(final Menu aMenu) {					
		final RegistrationStatus status = iRegEngine.getRegistrationStatus();
		
		//
		// Managing New Message menu item
		//		
		final boolean showNewMsg;
		// Access denied hides and disables New Message; registered users never see Register.
		if (status.isAccessDenied()) {
            showNewMsg = false;           
		} else {
            showNewMsg = true;
		}
        
        final MenuItem mnuNewMessage = aMenu.findItem(R.id.newMsg);
        changeMenuItemVisibility(mnuNewMessage, showNewMsg);   
		
        //
        // Managing Registration menu item
        //
        final boolean showRegister;        
        if (status.isRegistered()) {
        	showRegister = false;
        } else {
        	showRegister = true;
        }
        
        final MenuItem mnuRegister = aMenu.findItem(R.id.register);
        changeMenuItemVisibility(mnuRegister, showRegister);
        
        return super.onPrepareOptionsMenu(aMenu);
	}

	/**
	 * Shows or hides a menu item and enables or disables it accordingly
	 * @param aMenuItem menu item to change, may be null
	 * @param aVisible whether the item should be visible and enabled
	 */
	private void changeMenuItemVisibility(final MenuItem aMenuItem, final boolean aVisible) {
		if (aMenuItem != null) {
			aMenuItem.setEnabled(aVisible);
			aMenuItem.setVisible(aVisible);
		}
	}
	
	/** 
	 * Handle item selection from main menu.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem aItem) {
		boolean handled = true;
		
		switch (aItem.getItemId()) {
        	case R.id.newMsg: {    
        		// Checked again on selection; a denied user gets the notification instead of the
        		// editor.
        		if (iRegEngine.getRegistrationStatus().isAccessDenied()) {
        			iRegUi.showAccessDeniedNotification();
        		} else {
        			// Open a new activity to create writing a new msg        		
        			viewMsg(MsgScreen.CREATE_MSG, -1);
        		}
                break;
        	}
            case R.id.settings: {
            	// Open a new activity with settings of the application
                showSettings();
                break;
            }
            case R.id.register: {
    			iRegUi.requestRegistration(new RegistrationUi.Observer() {
    				@Override
    				public void onExitRequired() {
    					finish();
    				}
    				@Override
    				public void onContinueWorking() {    				
    				}
    			});
    			break;
            }
        	case R.id.help: {
				showHelp();
				break;
        	}
        	case R.id.about: {  
        		showAbout();
        		break;
        	}        		
        	default: {
        		// Ids not handled here go to the base class.
        		handled = super.onOptionsItemSelected(aItem);
        	}
     	}
		
		return handled;
	}
	
	/**
	 * Opens the AboutScreen activity.
	 */
	private void showAbout() {
		Intent intent = new Intent(this, AboutScreen.class);		
		startActivity(intent);					        
	}

	/**
     * Gets new intent to open SettingsScreen and launches activity.
     */
	private void showSettings() {
		Intent intent = new Intent(this, SettingsScreen.class);        	
		startActivity(intent);						
	}

	/**
     * Gets new intent to open Help and launches activity.
     */
	private void showHelp() {
		Intent intent = new Intent(this, Help.class);        	
		startActivity(intent);						
	}
	
	/**
     * Gets new intent to open MsgScreen and puts the necessary values for created intent.
     * Also sets event type for activity and its id to edit (viewMsg is set with parameters)
     * @param aEventType represents event type to launch msg activity
     * @param aMsgId represents msg id to launch activity
	 */
	private void viewMsg(final int aEventType, final long aMsgId) {
		final Intent intent = new Intent(this, MsgScreen.class);
		// The message id is put as a long extra; -1 marks a new message.
		intent.putExtra(MsgScreen.EVENT_TYPE, aEventType);
		intent.putExtra(MsgScreen.MESSAGE_ID_KEY, aMsgId);				
		startActivity(intent);					
	}
		
	/** 
	 * Creates the receiver that reloads the list when message states change.
	 */
	private void initMessageStateChangedReceiver() {
		iMessageStateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context aContext, final Intent aIntent) {
                // Any UPDATE_ICONS broadcast rebuilds the adapter with a fresh cursor.
                loadData();
			}
		};
	}

	/** 
	 * Gets a cursor to all the messages from the DB engine.
	 * Activity is wrapping this cursor, so that application will know which rows to display with to which views. 
	 * Sets adapter for current activity to a custom that was described before.
	 */
    private void loadData() {
		final Cursor cursor = iEngine.getDbEngine().getAllMessages();
		// Ties the cursor to the activity lifecycle; the cursor that it replaces is released below.
		startManagingCursor(cursor);
		// field names that we want to use to define a binding to views components
        final String[] displayFields = new String[] { DbEngine.KEY_MSG_TEXT, DbEngine.KEY_SENDING_DATE };

        // field IDs that we want to use as views, to which we want bind our data
        final int[] listItemViewLayouts = new int[] { R.id.msgText, R.id.dateToSend };
        
		// bindView sets text and date itself and also sets the status icon, which has no entry in
		// the mapping.
		final CustomCursorAdapter adapter = new CustomCursorAdapter(this, R.layout.list_item,
		        cursor, displayFields, listItemViewLayouts);
		final CustomCursorAdapter oldAdapter = (CustomCursorAdapter) getListAdapter();
        setListAdapter(adapter);
        if (oldAdapter != null) {
        	stopManagingCursor(oldAdapter.getCursor());
        	oldAdapter.getCursor().close();
        }
    }
    
    /**
     * make query to db to check whether the msg is in read-only mode.
     * Params for checking are sending status of the message
     * @param aMsgId the message ID to check
     * @return true if specified msg is is read-only status
     * otherwise false
     */
    private boolean isMsgReadOnly(final long aMsgId){
    	// Read-only is the default: only statuses 0, 2, 3 and 5 open for editing, so 1, 4 and
    	// unknown codes are read-only.
    	boolean readOnly = true;
    	
    	// The message must exist; the status is read without a null check.
    	final Message msg = iEngine.getDbEngine().getMessage(aMsgId);
    	switch (msg.getSendingStatus()) {
    	case Message.STATE_SCHEDULED:
    	case Message.STATE_VALID_PERIOD_FAILED:
    	case Message.STATE_DISABLED:
    	case Message.STATE_SENDING_FAILED:
    		readOnly = false;
    		break;
    	}
    	    	
    	return readOnly;
    }

    /**
     * Called when a view has been clicked and held.
     * In response to context menu long pressing on msg text 
     */
	@Override
	public void onCreateContextMenu(final ContextMenu aMenu, final View aView, final ContextMenu.ContextMenuInfo aMenuInfo) {
	
		/*
		 *  To be able to reach the stored information about the msg, you can use
		 *  the ContextMenuInfo object that comes along with the onCreateContextMenu event.
		*/
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
		final Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		final int columnIndex = cursor.getColumnIndex(DbEngine.KEY_ROWID);
		final long msgId = cursor.getLong(columnIndex);
		// Stored for onContextItemSelected, which acts on this message.
		iSelectedMsg = iEngine.getDbEngine().getMessage(msgId);
		
		// set msg text as contextMenu title
		String msgTitle = iSelectedMsg.getMsgText();
		// A message with empty text gets a single space as header title.
		if (msgTitle.length() == 0) {
			msgTitle = " ";
		}
		aMenu.setHeaderTitle(msgTitle);
		
		// creates the context menu items, which will be accessible with these Ids
		String [] menuItems; 
		switch (iSelectedMsg.getSendingStatus()) {
			// Status 0 offers Pause, status 3 offers Start; every other status offers Delete only,
			// so item 1 exists only in those two states.
			case Message.STATE_SCHEDULED:
				menuItems = getResources().getStringArray(R.array.cm_deletePause);
				break;
			case Message.STATE_DISABLED:
				menuItems = getResources().getStringArray(R.array.cm_deleteStart);
				break;
			default:
				menuItems = getResources().getStringArray(R.array.cm_delete);
				break;		
		}
		
		for (int i = 0; i < menuItems.length; i++) {
			// Item id and order both equal the array index.
			aMenu.add(Menu.NONE, i, i, menuItems[i]);
		}	
	}
	
	/**
	 * Called when a context menu item is selected
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {
		final int menuItemIndex = aItem.getItemId();
		switch (menuItemIndex) {
			case MENU_DELETE:
				{
					doDeleteMessage(iSelectedMsg.getId());
				}
				break;
			case MENU_PAUSE_START:
				{	
					// if pause menu item is selected cancel msg schedule in msg state changes to not scheduled
                	// otherwise rollback msg schedule and update msg state in db
					if (iSelectedMsg.getSendingStatus() == Message.STATE_SCHEDULED) {
						iSelectedMsg.setSendingStatus(Message.STATE_DISABLED);
						iEngine.getAlarmEngine().cancelScheduleMessage(iSelectedMsg);						
					} else if (iSelectedMsg.getSendingStatus() == Message.STATE_DISABLED) {
						iSelectedMsg.setSendingStatus(Message.STATE_SCHEDULED);
						iEngine.getAlarmEngine().scheduleMessage(iSelectedMsg);
					}
					// Stored for both branches, also when neither status matched.
					iEngine.getDbEngine().updateMessage(iSelectedMsg);
				}
				break;
			default:
				break;
		}		
		// Reloads after any item, including a delete.
		loadData();
		return false;
	}
	
	private void doDeleteMessage(final long aMsgId) {
		DbEngine dbEngine = iEngine.getDbEngine();
		boolean isDeleted = dbEngine.deleteMessage(aMsgId); 
		// The single-shot allowance is restored only when a row was actually deleted.
		if(isDeleted) {
		    revertSingleShotFlag();
		}
	}
		
	private void revertSingleShotFlag() {
        final RegistrationStatus status = iRegEngine.getRegistrationStatus();
        // Only for denied access that is not locked: the status is changed and passed back to the
        // engine to store.
        if (status.isAccessDenied() && !iRegEngine.isSingleShotLocked()) {
            status.setSingleShot(true);
            iRegEngine.updateRegistrationStatus(status);
        }
	}
		
	/**
	 * @return engine
	 */
	public static Engine getEngine() {
		// Static; holds the engine from the latest onCreate, and is null before it and after onDestroy.
		return iEngine;
	}

}
