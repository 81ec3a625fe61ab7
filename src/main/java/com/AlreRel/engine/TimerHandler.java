package com.AlreRel.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Handles reply from timer when message SMS is waiting for sending too long.
 */
public class TimerHandler extends Handler {

	/** Key for message ID in bundle. */
	public static final String MSG_ID_KEY = "MSG_ID_KEY";
	
	/** Context of application */
	private Context iContext;
	
	public TimerHandler(Context aContext) {
		iContext = aContext;
	}
	
	@Override
	public void handleMessage(android.os.Message aMsg) {
		
		// A missing key reads as id 0.
		long lMsgId = aMsg.getData().getLong(MSG_ID_KEY);
		
		// Open database
		DbEngine lDbEngine = new DbEngine(iContext);
		lDbEngine.open();
		
		// Set correct key to database
		// But only in case that this message is still in progress - STATE_VALID_PERIOD_FAILED
		Message lMessage = lDbEngine.getMessage(lMsgId);
		// Only a message still in progress is marked as timed out. If MessageSentReceiver already
		// set FINISHED or FAILED, that state is kept.
		if (lMessage.getSendingStatus() == Message.STATE_SENDING_IN_PROGRESS) {
			lDbEngine.setSendingStatus(lMsgId, Message.STATE_VALID_PERIOD_FAILED);
		}
		
		// Close database
		lDbEngine.close();
		
		// Notify GUI - to restore icons
		notifyResult();
	}
	
	/**
	 * Sends broadcast to notify icons update
	 */
	private void notifyResult() {
		// Broadcast even when no status changed, so icons are refreshed after every timer reply.
		Intent msgIntent = new Intent(MessageEngine.ACTION_UPDATE_ICONS);
		iContext.sendBroadcast(msgIntent);
	}
	
}
