package com.AlreRel.gui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.PriroRa.R;
import com.AlreRel.gui.registration.RegistrationUi;
import com.ralbetix.registration.lib.RegistrationEngine;

/**
 * Displays information about application:
 * company icon, version and registration status.
 */
public class AboutScreen extends Activity {

	/** keeps registration engine */
	private RegistrationEngine iRegEngine;
	
	/** registration ui section */
	private RegistrationUi iRegUi;
		
	/** Called when the activity is starting.
	 * 
	 * Loads xml layout for activity, creates the registration components
	 * and fills in the version and registration status.
	 */
	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		
		setContentView(R.layout.about);
		// Registration objects are created first because the status text below comes from iRegUi.
		iRegEngine = new RegistrationEngine(this);
		iRegUi = new RegistrationUi(this, iRegEngine);
		
		final ImageView companyIcon = (ImageView) findViewById(R.id.companyIcon);
		companyIcon.setBackgroundColor(Color.WHITE);
		
		final TextView version = (TextView) findViewById(R.id.version);
		// Shows the same MainScreen.APP_VERSION that is sent as registration credentials, so both
		// always agree.
		version.setText(getString(R.string.about_scr_version, 
				MainScreen.APP_VERSION));

        final TextView regStatus = (TextView) findViewById(R.id.About_RegStatus);
        regStatus.setText(iRegUi.getRegistrationStatus());
	}	
}
