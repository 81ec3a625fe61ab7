package com.AlreRel.engine;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.AlreRel.gui.MainScreen;

/**
 * Listener for service state change. When service is available again, SMS scheduling can continue.
 */
public class ServiceStateListener extends PhoneStateListener {

	/**
	 * Static, so the last state is shared by all listener instances. It starts at -1 so the first
	 * callback always counts as a change.
	 */
	private static int iLastServiceState = -1;
	
	/** Context used to create instance of engine */
	private Context iContext;
	
	public ServiceStateListener() {
	
	}
	
	public ServiceStateListener(Context aContext) {
		super();
		iContext = aContext;
	}
	
	@Override
	public void onServiceStateChanged(ServiceState aServiceState) {
		super.onServiceStateChanged(aServiceState);
		
		// Rescheduling runs only on a transition into STATE_IN_SERVICE, not on repeated callbacks
		// reporting the same state.
		if (iLastServiceState != aServiceState.getState()) {
		
			switch (aServiceState.getState()) {
			case ServiceState.STATE_IN_SERVICE: 
				
				// network is on - try send some messages
				// Try do it only once to avoid multimessages if e.g IN_SERVICE, OUT_OF_SERVICE, IN_SERVICE, ...
				
				Engine lEngine = MainScreen.getEngine();
				if (lEngine == null) {
					// no engine from GUI - create own one
					lEngine = new Engine(iContext);
				}
				lEngine.rescheduleMessages();
				break;
			default:
				break;
			}
		}
		iLastServiceState = aServiceState.getState();
	}
}
