package com.AlreRel.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

/**
 * AlarmEngine is an engine which is responsible for scheduling/unscheduling
 * messages which are to be send in the future  
 */
public class AlarmEngine {
	
	private Context iContext;
	
	public AlarmEngine (Context aContext) {
		iContext = aContext;
	}
	
	/**
	 * Performs message scheduling 
	 * @param aMsg - message to schedule
	 */
	public void scheduleMessage (Message aMsg) {
		Intent intentToFire = new Intent (iContext, MessageEngine.class);
		// The message id as data makes each message's intent distinct, since the request code is
		// always 0. Without it all messages would share one PendingIntent and each new alarm would
		// replace the previous one.
		intentToFire.setData (Uri.parse(String.valueOf(aMsg.getId())));
		PendingIntent pendingIntentToFire = PendingIntent.getService (iContext, 0, intentToFire, 0);
		AlarmManager alarmM = (AlarmManager) iContext.getSystemService(Context.ALARM_SERVICE);
		Date timeToSend = aMsg.getSendingDate();
		long timeToSendMilis = timeToSend.getTime();
		// repeat mode 0: single shot
		if (aMsg.getRepeatMode() == Message.REPEAT_NEVER) {
			// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
			alarmM.set(AlarmManager.RTC_WAKEUP, timeToSendMilis, pendingIntentToFire);
		} else {
			long repeatInterval = getRepeatInterval(aMsg);
			alarmM.setRepeating(AlarmManager.RTC_WAKEUP, timeToSendMilis, repeatInterval, pendingIntentToFire);
		}
		
		// valid period 0: constantly valid
		if (aMsg.getValidPeriod() != Message.VALID_ALWAYS_VALUE) {
			setHandlerOnValidPeriod(aMsg);
		}
		
	}
	
	/**
	 * Calculates interval of repetition for message
	 * @param aMsg - message
	 * @return interval of repetition
	 */
	public static long getRepeatInterval (Message aMsg) {
		// Modes 1 to 5 add one day, one week, two weeks, one month or one year to the sending
		// date, and other modes add nothing. The interval is measured from the sending date, so a
		// monthly one from 31 January is 28 or 29 days.
		Calendar cal = Calendar.getInstance();
		cal.setTime(aMsg.getSendingDate());
		switch (aMsg.getRepeatMode()) {
		case Message.REPEAT_EVERY_DAY:
			cal.add(Calendar.DAY_OF_WEEK, 1);
			break;
		case Message.REPEAT_EVERY_WEEK:
			cal.add(Calendar.WEEK_OF_MONTH, 1);
			break;
		case Message.REPEAT_EVERY_TWO_WEEKS:
			cal.add(Calendar.WEEK_OF_MONTH, 2);
			break;
		case Message.REPEAT_EVERY_MONTH:
			cal.add(Calendar.MONTH, 1);
			break;
		case Message.REPEAT_EVERY_YEAR:
			cal.add(Calendar.YEAR, 1);
			break;
		}
		
		// Only the repetition itself counts, also for a sending date in the past: a weekly
		// message sent 10 days ago still repeats every 7 days.
		long intervalMilis = cal.getTimeInMillis() - aMsg.getSendingDate().getTime();
		return intervalMilis;
	} // getRepeatInterval
	
	/**
	 * Unschedules message
	 * @param aMsg - message to be unscheduled
	 */
	public void cancelScheduleMessage (Message aMsg) {
		// This must rebuild the same intent as scheduleMessage, with the same data and request
		// code 0, or the alarm is not matched and stays set.
		Intent intentToFire = new Intent (iContext, MessageEngine.class);
		intentToFire.setData (Uri.parse(String.valueOf(aMsg.getId())));
		PendingIntent pendingIntentToFire = PendingIntent.getService (iContext, 0, intentToFire, 0);
		AlarmManager alarmM = (AlarmManager) iContext.getSystemService(Context.ALARM_SERVICE);
        alarmM.cancel(pendingIntentToFire);
	}
	
	/**
	 * Determines closest date for already scheduled message
	 * @param aNewDate - closest date for sending message
	 */
	private static void determineNextDate (Calendar aNewDate) {
		Calendar currentTime = Calendar.getInstance();
		while (aNewDate.getTimeInMillis() < currentTime.getTimeInMillis()) { // determine next date when we could send current message
			aNewDate.add(Calendar.DAY_OF_WEEK, 1);
		}
	}
	
	/**
	 * Set TimerHandler in order to track Current Date and current 
	 * message validity.
	 * @param aMsg - message which currently in process.
	 */
	private void setHandlerOnValidPeriod(Message aMsg) {
		Bundle data = new Bundle();
		data.putLong(TimerHandler.MSG_ID_KEY, aMsg.getId());
		android.os.Message msg = new android.os.Message();
		msg.setData(data);
		
		TimerHandler handler = new TimerHandler(iContext);
		// The stored valid period is in seconds: 3600 gives 3,600,000 ms.
		long validPeriodInMilis = aMsg.getValidPeriod() * 1000;
		long currentTime = Calendar.getInstance().getTimeInMillis();
		long sendingTime = aMsg.getSendingDate().getTime();
		long expiredTime = currentTime - sendingTime;
		long delayPeriod = 0;
		
		//Message Sending Time didn't come yet.
		if (expiredTime < 0) {
			delayPeriod = (sendingTime - currentTime) + validPeriodInMilis;			
			handler.sendMessageDelayed(msg, delayPeriod);
			
		//Message is valid.
		} else if (expiredTime < validPeriodInMilis) {
			delayPeriod = validPeriodInMilis - expiredTime;
			handler.sendMessageDelayed(msg, delayPeriod);
		} 
			
	}

} // class Alarm Engine
