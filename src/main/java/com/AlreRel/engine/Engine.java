package com.AlreRel.engine;

import android.content.Context;

import java.util.ArrayList;

/**
 * Engine class represents main Engine of application. It owns DbEngine and 
 * AlarmEngine objects.
 */
public class Engine {
	
	public static int iLastServiceState = -1;
	
	
	private Context iContext;
	private DbEngine iDbEngine;
	private AlarmEngine iAlarmEngine;

	/**
	 * Engine constructor. Creates DbEngine and AlarmEngine objects
	 * in order to perform some operations with DB and scheduling of messages. 
	 * DB is opened 
	 * @param aContext context of application
	 */
	public Engine(Context aContext) {
		iContext = aContext;
		iDbEngine = new DbEngine(iContext);
		// The database opens here and stays open until closeDbEngine is called.
		iDbEngine.open();
		iAlarmEngine = new AlarmEngine(iContext);
	}
	
	/**
	 * Gets AlarmEngine object which is used for scheduling messages 
	 * @return AlarmEngine
	 */
	public AlarmEngine getAlarmEngine () {
		return iAlarmEngine;
	}
	
	/**
	 * Gets DbEngine object which is used for DB management 
	 * @return DbEngine
	 */
	public DbEngine getDbEngine () {
		return iDbEngine;
	}
	
	/**
	 * Closes DB engine
	 */
	public void closeDbEngine () {
		if (iDbEngine != null) {
			iDbEngine.close();
		}
	}
	
	/**
	 * Schedules again all messages stored in DB
	 */
	void rescheduleMessages() {
		ArrayList<Message> messages = iDbEngine.getAllMessagesList();
		// getAllMessagesList gives null, not an empty list, when nothing is stored.
		if (messages != null) {
			for (int i=0; i<messages.size(); i++) {
				// Scheduling a message again replaces its existing alarm, because its pending
				// intent matches the earlier one.
				iAlarmEngine.scheduleMessage (messages.get(i));
			}
		}
	} // rescheduleMessages
	
	
} // class Engine
