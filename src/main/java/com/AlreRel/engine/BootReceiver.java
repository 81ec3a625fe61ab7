package com.AlreRel.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BootReceiver class is responsible for rescheduling messages after
 * phone reboot operation
 */
public class BootReceiver extends BroadcastReceiver {

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		// Alarms set with AlarmManager do not survive a reboot, so every stored message is
		// scheduled again.
		Engine engine = new Engine (aContext);
		engine.rescheduleMessages();
	}

} // class BootReceiver
