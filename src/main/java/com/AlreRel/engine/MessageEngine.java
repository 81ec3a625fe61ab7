package com.AlreRel.engine;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.ralbetix.registration.lib.RegistrationEngine;
import com.ralbetix.registration.lib.RegistrationStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Engine responsible for sending SMS.
 * Service receives URI with ID of message to send.
 * It than update database item of this ID according progress of sending operation.
 * In the end of sending new intent is broadcasted (with ACTION_UPDATE_ICONS action) 
 */
public class MessageEngine extends Service {

	/** Action of sending SMS */
	public static final String ACTION_SMS_SENT 	= "ACTION_SMS_SENT";
	
	/** Action for update of icons*/
	public static final String ACTION_UPDATE_ICONS  = "UPDATE_ICONS";
	
	/** Key for message ID in bundle*/
	public static final String SENT_MSG_ID = "SENT_MSG_ID";

	
	private DbEngine iDbEngine;
	
	/**
	 * Start id of the most recent onStartCommand.
	 */
	int iStartId;
	
	@Override
	public void onCreate() {
		System.out.println("+MITService::onCreate");
		iDbEngine = new DbEngine(this);
		iDbEngine.open();
		System.out.println("-MITService::onCreate");
	}

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		System.out.println("+MITService::onDestroy");
		iDbEngine.close();
		super.onDestroy();
		System.out.println("-MITService::onDestroy");
	}
	
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		super.onStart(aIntent, aStartId);
		System.out.println("+MITService::onStartCommand");
		// check registration
		if (!isValidRegistration()) {
			// access denied
			stopSelf();
			System.out.println("-MITService::onStartCommand");
		} else {
			// Extract message ID from intent data.
			// Store start ID.
			iStartId = aStartId;
			Uri uri = aIntent.getData(); 
			// The intent data must be the decimal message id and nothing else; any other text
			// throws NumberFormatException.
			long lMsgId = Long.parseLong(uri.toString());

			// Status is checked before the valid period, so finished, failed or deleted messages
			// are never marked STATE_VALID_PERIOD_FAILED.
			if (!canBeSent(lMsgId)) {
				// Message is not in a sendable state
				// Notify GUI - to restore icons
				notifyResult();
				stopSelf();
				System.out.println("-MITService::onStartCommand");	
			} else if (!isValid(lMsgId)) {
				// stopping message in progress - STATE_VALID_PERIOD_FAILED
				iDbEngine.setSendingStatus(lMsgId, Message.STATE_VALID_PERIOD_FAILED);
				notifyResult();
				stopSelf();
				System.out.println("-MITService::onStartCommand");
			} else {
			
				// Get message data
				Message lMessage = iDbEngine.getMessage(lMsgId);

				// Must deal with history. If message repeats -> copy message, modify its date
				// and in the sending continue just with the copy.
				if (lMessage.getRepeatMode() != Message.REPEAT_NEVER &&
					lMessage.getSendingStatus() != Message.STATE_SENDING_IN_PROGRESS) {
					// Start new
					lMsgId 			= iDbEngine.makeMsgCopy(lMsgId);
	
					// Modify date in existing message.
					long lInterval = AlarmEngine.getRepeatInterval(lMessage);
					// The copy keeps the original date and is the one sent; the original row moves
					// one interval ahead. Example: a daily message due at 08:00 is sent as the
					// copy, and the original is rescheduled for 08:00 the next day. A message
					// already in progress is not copied again.
					long lNewTime  = lMessage.getSendingDate().getTime() + lInterval;
					lMessage.setSendingDate(new Date(lNewTime));
	
					iDbEngine.updateMessage(lMessage);
				}
				
				// Set sending flag to DB as STATE_SENDING_IN_PROGRESS
				iDbEngine.setSendingStatus(lMsgId, Message.STATE_SENDING_IN_PROGRESS);
				
				// As soon as message is in valid period (its scheduled, valid message),
				// change icon according to its STATE_SENDING_IN_PROGRESS
				notifyResult();
				
				
				// do the sending
				String lMessageText = lMessage.getMsgText();
				// An empty body is sent as a single space.
				if (lMessageText.length() == 0)
					lMessageText = " ";
				sendMessage(lMessage.getRecipients(), lMessageText, lMsgId);
				
				// Update statistics
				updateRegistrationCounter();
				// The sent results go to MessageSentReceiver, so this start is done.
				stopSelf(aStartId);
				System.out.println("-MITService::onStartCommand");
			}
		}
		
		// Every path stops the service once its work is done. If the process is killed before, the
		// system restarts the service and redelivers this same intent.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Send SMS
	 * @param aRecipients aRecipients
	 * @param aMsgText aMsgText
	 * @param aMsgId aMsgId
	 */
	private void sendMessage(ArrayList<String> aRecipients, 
							 String aMsgText, 
							 long aMsgId) {
		 // Create Message ID
		Intent sentIntent = new Intent(ACTION_SMS_SENT);
		
		sentIntent.putExtra(SENT_MSG_ID, aMsgId);
		
		// Flags 0 with a request code matching an existing PendingIntent returns that one, keeping
		// its old extras; the message id keeps request codes distinct per message, also after a stop
		// when start ids begin again at 1.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, (int) aMsgId, sentIntent, 0);
		
		// To call SMS manager
		SmsManager lSmsManager = SmsManager.getDefault();
		ArrayList<String> lMessageParts =  lSmsManager.divideMessage(aMsgText);
		ArrayList<PendingIntent> lSentIntents = new ArrayList<PendingIntent>();
		// The list holds one PendingIntent for all parts, and the same one is passed for every
		// recipient. MessageSentReceiver can therefore run several times for the same id.
		lSentIntents.add(sentPI);
		
		// Send SMS to all recipients
		for (int i = 0; i < aRecipients.size(); i++) {
			lSmsManager.sendMultipartTextMessage(aRecipients.get(i), null, lMessageParts, lSentIntents, null);
		}
	}

	/**
	 * Determines whether message with given ID can be scheduled/sent
	 * @param aMsgId id of message
	 * @return true when message can be enqueued/sent: it is in scheduled or sending state. Otherwise false
	 */
	private boolean canBeSent(long aMsgId) {
		boolean lReturn = false;
		
		// get message
		Message lMsg = iDbEngine.getMessage(aMsgId);
		// A missing row (null) is not sendable.
		if (lMsg != null) {
			switch( lMsg.getSendingStatus()) {
			case Message.STATE_SCHEDULED:
			case Message.STATE_SENDING_IN_PROGRESS: 
				lReturn = true;
				break;
			default : // other states are final, message cannot be enqueued anymore.
			}
		}
		
		return lReturn;
	}

	/**
	 * Determines whether message with given ID is within valid period
	 * @param aMsgId id of message
	 * @return true when message can be sent. Otherwise false
	 */
	private boolean isValid(long aMsgId) {
		boolean lReturn = true;
		
		// get message
		Message lMsg = iDbEngine.getMessage(aMsgId);
		// current time
		Calendar lNow = Calendar.getInstance();
		
		// calculate sending time
		Calendar lStart = Calendar.getInstance();
		// The message is not null-checked here; onStartCommand calls this only after canBeSent
		// found the row. Example: sent date 10:00 and validPeriod 3600 give a deadline of 11:00,
		// so at 11:05 this returns false.
		lStart.setTime(lMsg.getSendingDate());
		
		// get valid period in seconds
		int validPeriod = lMsg.getValidPeriod();
		// There is valid period?
		if (validPeriod != Message.VALID_ALWAYS_VALUE) {
			// Calculate end time of valid period
			lStart.add(Calendar.SECOND, validPeriod);
			// Check with now
			if (lStart.getTimeInMillis() < lNow.getTimeInMillis()) {
				lReturn = false;
			}
		}
		
		return lReturn;
	}

	/**
	 * Sends broadcast to notify icons update
	 */
	private void notifyResult() {
		Intent msgIntent = new Intent(ACTION_UPDATE_ICONS);
		sendBroadcast(msgIntent);
	}
	
	/**
	 * Check validity of application registration
	 * @return false only when access is denied and single shot is already locked
	 */
	private boolean isValidRegistration() {
		RegistrationEngine regEngine = new RegistrationEngine(this);
		RegistrationStatus status = regEngine.getRegistrationStatus();
		// lReturn means "denied" until the final negation.
		boolean lReturn = status.isAccessDenied();
		
		// When access is denied, one single shot is still allowed until it is locked
		if (lReturn) {
			if (regEngine.isSingleShotLocked())
				lReturn = true;
			else 
				lReturn = false;
		}
		
		// Returns false only when access is denied and the single shot is already locked.
		return !lReturn;
	}
	
	/**
	 * Locks single shot in registration when access is denied
	 */
	private void updateRegistrationCounter() {
		// Runs after sending, so a denied registration allows exactly one message before
		// isValidRegistration starts refusing.
		RegistrationEngine lRegEngine = new RegistrationEngine(this);
		RegistrationStatus status = lRegEngine.getRegistrationStatus();
		if (status.isAccessDenied()) { 
			// single shot message is now sent
			lRegEngine.lockSingleShot();
		}
	}
}
