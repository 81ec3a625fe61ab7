package com.AlreRel.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.PriroRa.R;
import com.AlreRel.engine.AlarmEngine;
import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;
import com.ralbetix.registration.lib.RegistrationEngine;
import com.ralbetix.registration.lib.RegistrationStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen for creating, modifying or viewing one scheduled message. The starting intent chooses the
 * mode with EVENT_TYPE and, for modify and view, the stored message with MESSAGE_ID_KEY.
 */
public class MsgScreen extends Activity 
{
	protected final int	TIME_SETTINGS	= 0;
	protected final int	RECIPIENTS		= 1;
	protected DbEngine	iDbEngine;			// Engine for manipulations with message data base 
	protected AlarmEngine iAlarmEngine;		// Engine for scheduling messages 
	public static final String	EVENT_TYPE = "EVENT_TYPE";		// Key for parameter with event type
	
	public static final String	MESSAGE_ID_KEY	= "MESSAGE_ID";		// Key for putting in the intent Message Id 
	public static final String	RECIPIENTS_KEY = "RECIPIENTS_LIST";	// Key for putting in the intent list of recipients
	public static final String	READ_ONLY_MODE_KEY = "READ_ONLY_MODE";	// Key for putting in the intent Read Only mode  
	
	// Possible event types
	public static final int CREATE_MSG		= 0;	// Creation of new message
	public static final int MODIFY_MSG		= 1;	// Modification of existing message
	public static final int VIEW_MSG		= 2;	// Viewing of existing message
	
	private	EditText	iMsgTextCtrl;		// Pointer to widget that contains message text
	private TextView	iCharCountLeft;		// Pointer to widget showing the character counter
	private int			iEventType;			// Event type - creating/modifying/viewing message
	private boolean		iReadOnlyMode;		// Whether the view mode is read only or not
	private RegistrationEngine iRegEngine;	// Pointer to registration engine
	
	
	// Contains current message parameters (message text if present, date for sending, reoccurrence settings, 
	// recipients, etc.)
	private Message iNewMessage = new Message(); 
	
	// If modifying of existing message is requested, contains a copy of message received
	// from Data Base on the moment when creation of this activity was triggered. Having an
	// unchanged copy lets us detect changes of the message made by the user.
	private Message iMessageCopy = new Message(); 
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle aSavedInstanceState) 
    {
        super.onCreate(aSavedInstanceState);
        
        setContentView(R.layout.newmsg);
        
        // Must run before fillMsgTextField. The counter listener has to be registered first so
        // that loading the text also updates the counter.
        getControls();
        
        iAlarmEngine = new AlarmEngine(this);
        iDbEngine =  new DbEngine(this);
        iDbEngine.open();
        iRegEngine =  new RegistrationEngine(this);
        
        // Get incoming parameters
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras. A missing EVENT_TYPE reads as 0, which is
        // CREATE_MSG.
        iEventType = extras.getInt(EVENT_TYPE);
        long msgId = extras.getLong(MESSAGE_ID_KEY);
        
        // Initialize the application appearance
        iReadOnlyMode = false;
        
        
        switch(iEventType)
        {
        	case CREATE_MSG:
        		// The copy gets the same initial sending date, so onBackPressed counts only the
        		// user's edits as changes.
        		iMessageCopy.setSendingDate(iNewMessage.getSendingDate());
        	break;
        	
        	// The copy is loaded a second time rather than shared, so edits to iNewMessage never
        	// reach it. The message leaves the scheduler while edited; doCreateMessage puts it
        	// back unless its status is 3.
        	case MODIFY_MSG:
        		setTitle(R.string.viewMsgTitle);
        		// Load the message
        		iNewMessage = iDbEngine.getMessage(msgId);
        		
        		// Update controls
        		fillMsgTextField();
        		// Make one more copy of message for MessageCopy  
        		iMessageCopy = iDbEngine.getMessage(msgId);
        		
        		// Remove the message being edited from scheduler
        		iAlarmEngine.cancelScheduleMessage(iNewMessage);
        		
        	break;
        	
        	case VIEW_MSG:
        		setTitle(R.string.viewMsgTitle);
        		// Load the message
        		iNewMessage = iDbEngine.getMessage(msgId);
        		
        		// Update controls
        		fillMsgTextField();
        		// Blocks typing and hides Save. iReadOnlyMode is then passed to the sub-screens.
        		setReadOnlyMode();
        		iReadOnlyMode = true;
        	break;
        }
        
        // Runs in every mode. In view mode the settings list still opens the sub-screens, and they
        // get the read-only flag.
        prepareMsgSettings();
        prepareSaveChangesBtn();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	if(iDbEngine != null)
    		iDbEngine.close();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Refreshed on every return to the foreground, not only on creation.
    	iRegEngine.updateRegistrationStatus();
    }
    
    private void showTimeSettings()
    {
		Intent nextScreen = new Intent(this, TimeSettingsScreen.class);
		
		// Pass message calendar
		nextScreen.putExtra(Message.CALENDAR_KEY, iNewMessage.getSendingDate().getTime());
		// Pass reoccurrence mode
		nextScreen.putExtra(Message.REPEAT_MODE_KEY, iNewMessage.getRepeatMode());
		// Pass validity period
		nextScreen.putExtra(Message.VALID_PERIOD_KEY, iNewMessage.getValidPeriod());
		nextScreen.putExtra(READ_ONLY_MODE_KEY, iReadOnlyMode);
		
		startActivityForResult(nextScreen, TIME_SETTINGS);
    }
    
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
    	super.onActivityResult(aRequestCode, aResultCode, aData);

    	// Results other than RESULT_OK, such as back or cancel, leave iNewMessage unchanged. aData
    	// is read only after RESULT_OK.
    	switch(aRequestCode)
    	{
    		case TIME_SETTINGS:
    		{
    			if(aResultCode == RESULT_OK)
    			{
    				Bundle b = aData.getExtras();
    				
    				if(b != null)
    				{
    					long dateTime = b.getLong(Message.CALENDAR_KEY); 
        				// A missing date key reads as 0. That makes the date the epoch, so a later
        				// save is refused as expired.
        				Date sendingDate = new Date(dateTime);
        				iNewMessage.setSendingDate(sendingDate);
        				iNewMessage.setRepeatMode(b.getInt(Message.REPEAT_MODE_KEY));
        				iNewMessage.setValidPeriod(b.getInt(Message.VALID_PERIOD_KEY));
    				}
    				
    			}
    		}
    		
    		break;
    		case RECIPIENTS:
    		{
    			if(aResultCode == RESULT_OK)
    			{
    				Bundle b = aData.getExtras();
    				
    				if(b != null)
    				{
    					ArrayList<String> recipients =  
    					b.getStringArrayList(RECIPIENTS_KEY);
    					iNewMessage.setRecipients(recipients);
    				}
    			}
    		}
    		
    		break;
    	}
    }
    
    /**
     * aIsNewMsg true takes the text from the field; false stores aMsg as it is. Modify mode
     * updates the existing row and keeps the id. Other modes insert a row and take its new id.
     */
    private void doCreateMessage(Message aMsg, boolean aIsNewMsg)
    {
    	// If new message (one to be sent) contains text, get this text from 
    	// the message text field
    	if(aIsNewMsg)
    		setMessageText(aMsg);
    	
    	long msgId = aMsg.getId();
    	
    	// For modification mode message edits are stored
    	if(iEventType == MODIFY_MSG)
    	{
    		iDbEngine.updateMessage(aMsg);
    		iDbEngine.updateRecipients(aMsg);
    	}
    	else
    		msgId = iDbEngine.insertMessage(aMsg);
    	
    	// The scheduler needs the database id, so the id must be set before scheduling.
    	aMsg.setId(msgId);
    	
    	
    	// Messages with sending status 3 are not put into the sending scheduler
    	if(aMsg.getSendingStatus() != Message.STATE_DISABLED)
    		iAlarmEngine.scheduleMessage(aMsg);
    	
    	// Update single shot flag of registration status if it was set
    	updateSingleShotFlag();
    }
    
    /**
     * Clears the single-shot flag after any message is stored. It writes only when the flag was
     * set.
     */
    private void updateSingleShotFlag()
    {
    	RegistrationStatus regStatus = iRegEngine.getRegistrationStatus(); 
    	if(regStatus.isSingleShot())
    	{
    		regStatus.setSingleShot(false);
    		iRegEngine.updateRegistrationStatus(regStatus);
    	}
    }
    
    private void showRecipients()
    {
    	Intent nextScreen = new Intent(this, RecipientsScreen.class);
    	nextScreen.putStringArrayListExtra(RECIPIENTS_KEY, 
    			iNewMessage.getRecipients());
    	nextScreen.putExtra(READ_ONLY_MODE_KEY, iReadOnlyMode);
    	startActivityForResult(nextScreen, RECIPIENTS);
    }

    private void	fillMsgTextField()
    {
    	EditText	msgTextCtrl = (EditText)findViewById(R.id.inputMsgField);
    	msgTextCtrl.setText(iNewMessage.getMsgText());
    }
    
    private void setReadOnlyMode()
    {
    	iMsgTextCtrl = (EditText)findViewById(R.id.inputMsgField);
    	// A null key listener stops keyboard input but keeps the text visible.
    	iMsgTextCtrl.setKeyListener(null);
    	
    	Button saveChangesBtn = (Button)findViewById(R.id.saveChangesBtn);	
    	saveChangesBtn.setVisibility(View.GONE);
    }
    
    private void prepareSaveChangesBtn()
    {
    	Button saveChangesBtn = (Button)findViewById(R.id.saveChangesBtn);
    	
    	saveChangesBtn.setOnClickListener(new View.OnClickListener() 
    	{
    		// Called when user clicks on Save Changes button
    		public void onClick(View v) 
    		{
    			updateSendingStatus(iNewMessage);
    			// Stores the edited message, with text from the field, after resetting status 2 or
    			// 5.
    			createMessage(iNewMessage, true);
    		}
    	});
    }
    private void prepareMsgSettings()
    {
    	ListView timeSettingsItem = (ListView)findViewById(R.id.timeSettings);
    	
    	timeSettingsItem.setOnItemClickListener(new OnItemClickListener() 
    	{

			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) 
			{
				// Positions 0 and 1 must match the order of rows in the timeSettings list. Other
				// positions are ignored.
				switch(aPosition)
				{
					case 0:
						showTimeSettings();
					
					break;
					case 1:
						showRecipients();
					
					break;
				 
				}
			}
		});
    }

    @Override
    public void onBackPressed()
    {
    	switch(iEventType)
    	{
			case CREATE_MSG:
				setMessageText(iNewMessage);
				if(!(iMessageCopy.equals(iNewMessage)))
					showDlgMessageModified();
				else
					finish();
			break;
			
			// onCreate removed an unchanged message from the scheduler, so storing the copy again
			// puts it back. This closes the screen only if createMessage's checks pass.
			case MODIFY_MSG:
				setMessageText(iNewMessage);
				
				if(!iMessageCopy.equals(iNewMessage))
					showDlgMessageModified();
				else
				{
					// If user didn't do any changes to the message just create it at this point
					createMessage(iMessageCopy, false);
				}
				
			break;
			
			case VIEW_MSG:
				finish();
			break;
    	}
    }
    
    /**
     * Finishes only with at least one recipient and a sending date not in the past. Otherwise it
     * stays open with a toast or a dialog. The date check always reads iNewMessage, whichever
     * message is passed.
     */
    private void createMessage(Message aMsg, boolean aIsNew)
    {
    	// Check if user has chosen at least one recipient
    	if(aMsg.getRecipients().size() == 0)
    	{
			String notification = getString(R.string.inputRecipients);
			Toast toast = Toast.makeText(getBaseContext(), notification, Toast.LENGTH_LONG);
			toast.show();
    	}
    	// Check sending date
    	else if(!isSendingDateInFuture())
    		// Sending date is in the past: show dialog to choose correct date  
    		showDlgSendingDateExpired();
    	else
    	{
    		doCreateMessage(aMsg, aIsNew);
    		finish();
    	}
    }
    
    /**
     * Yes discards the edits. In modify mode it stores and reschedules the unchanged copy
     * directly, without the recipient and date checks. No keeps the screen open.
     */
    private void showDlgMessageModified()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.wasChangedTextDlg))
    		   	.setCancelable(false)
    	        .setPositiveButton(getString(R.string.dialogYes), new DialogInterface.OnClickListener() 
    	        {
    	        	public void onClick(DialogInterface aDialog, int aId) 
    	        	{
    	        		// If request was to edit message, the unchanged copy is stored again
    	        		if(iEventType == MODIFY_MSG)
    	        		{
    	        			updateSendingStatus(iMessageCopy);
    	        			doCreateMessage(iMessageCopy, false);
    	        		}
    	        		
    	        		aDialog.dismiss();
    	        		finish();
    	        	}
    	        })
    	        .setNegativeButton(getString(R.string.dialogNo), new DialogInterface.OnClickListener() 
    	        {
    	        	public void onClick(DialogInterface dialog, int id) 
    	        	{
    	            	dialog.cancel();
    	        	}
    	        });
    	        
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    private void setMessageText(Message aMsg)
    {
    	// Get message text from the message text field
    	String msgText = iMsgTextCtrl.getText().toString();
		aMsg.setMsgText(msgText);
    }

    // Returns true while the sending date is still in the future
    private boolean isSendingDateInFuture()
    {
    	Calendar now = Calendar.getInstance();
    	// Equal times count as not expired. With now equal to the sending date, this returns true.
    	return (now.getTimeInMillis() <= iNewMessage.getSendingDate().getTime());
    }
    
    private void showDlgSendingDateExpired()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.sendingDateExpiredDlg))
    		   	.setCancelable(false)
    	        .setPositiveButton(getString(R.string.dialogYes), new DialogInterface.OnClickListener() 
    	        {
    	        	public void onClick(DialogInterface dialog, int id) 
    	        	{
    	        		// The user must press Save again after choosing a new date.
    	        		showTimeSettings();
    	        		dialog.dismiss();
    	        	}
    	        })
    	        .setNegativeButton(getString(R.string.dialogNo), new DialogInterface.OnClickListener() 
    	        {
    	        	public void onClick(DialogInterface dialog, int id) 
    	        	{
    	            	dialog.cancel();
    	        	}
    	        });
    	        
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
	private void setCharCounter()
	{
		EditText msgTextCtrl = (EditText)findViewById(R.id.inputMsgField);

		msgTextCtrl.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence aStr, int aStart, int aBefore, int aCount) 
			{
		        // calculateLength returns message count in [0] and units left in [2]. For example,
		        // 10 GSM 7-bit characters show "150(1)".
		        int[] ret = SmsMessage.calculateLength(aStr, false);
		        // Calculate left symbols
		        String countOfChars =  String.format("%d(%d)", ret[2], ret[0]);
		        // Show left characters and number of sms
		        iCharCountLeft.setText(countOfChars);
			}
			
			@Override
			public void beforeTextChanged(CharSequence aStr, int aStart, int aCount, int aAfter) { }
			
			@Override
			public void afterTextChanged(Editable aStr) {}
		});
	}
	
	private void getControls()
	{
		iMsgTextCtrl = (EditText)findViewById(R.id.inputMsgField);
		iCharCountLeft = (TextView)findViewById(R.id.symbolCount);
		setCharCounter();
	}
	
	/**
	 * Only statuses 2 and 5 change. Every other status is kept.
	 */
	private void updateSendingStatus(Message aMsg)
	{
		// Statuses 2 and 5 are reset to 0
		switch(aMsg.getSendingStatus())
		{
			case Message.STATE_VALID_PERIOD_FAILED:
			case Message.STATE_SENDING_FAILED:
				aMsg.setSendingStatus(Message.STATE_SCHEDULED);
			break;
		}
	}
}
