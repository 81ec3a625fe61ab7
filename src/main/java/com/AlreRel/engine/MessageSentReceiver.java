/*
 * Runs when the sent-result broadcast for a message arrives: reads the message id, maps the result
 * code to a final status in the database, trims finished history when a limit is set, then
 * broadcasts an icon update.
 */
package com.AlreRel.engine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

/**
 * Handles ACTION_SMS_SENT intent.
 * Updates DB and notifies about the change through intent called by sendBroadcast.
 */
public class MessageSentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		System.out.println("+MessageSentReceiver::onReceive");
		long lMsgId = aIntent.getExtras().getLong(MessageEngine.SENT_MSG_ID);
		DbEngine lDbEngine = new DbEngine(aContext);
		lDbEngine.open();
		// Codes other than OK and generic failure match no case, so the stored status is left as
		// it was.
		switch (getResultCode())
        {
            case Activity.RESULT_OK:
            	// Set sent flag
        		Settings lSettings = new Settings(aContext);
        		lDbEngine.setSendingStatus(lMsgId, Message.STATE_FINISHED);
        		// STORE_ALL (999) is also the default when no size is stored; any other size,
        		// including 0, is passed on for pruning finished messages.
        		if (lSettings.getHistorySize() != Settings.STORE_ALL) {
        			lDbEngine.deleteBySendingStatus(Message.STATE_FINISHED, lSettings.getHistorySize());
        		}
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            	// Set failed flag
            	lDbEngine.setSendingStatus(lMsgId, Message.STATE_SENDING_FAILED);
                break;
        }
		lDbEngine.close();
		
    	// Notify about change in db
		Intent msgIntent = new Intent( MessageEngine.ACTION_UPDATE_ICONS );
    	// Sent for every result code, after the database is closed.
    	aContext.sendBroadcast(msgIntent);
    	System.out.println("-MessageSentReceiver::onReceive");
	}
}
