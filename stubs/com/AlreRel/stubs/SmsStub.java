/*
 * Splits text with SmsMessage.fragmentText on the default subscription, and leaves sending to
 * ShadowSmsManager.
 */
package com.AlreRel.stubs;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * STAND-IN for the part of the phone's SMS service that Robolectric lacks: dividing a text into
 * SMS parts, which needs the phone's SMS service to name the subscription. It divides with the
 * platform's own SmsMessage on the default subscription; sending stays Robolectric's, which records
 * each message. Registered in robolectric.properties; built with the tests only, never into the app.
 */
@Implements(SmsManager.class)
public class SmsStub extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(final String aText) {
		return SmsMessage.fragmentText(aText, SmsManager.getDefaultSmsSubscriptionId());
	}
}
