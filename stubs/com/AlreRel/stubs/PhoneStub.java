/*
 * Sets the device id and the SMS feature on Robolectric's shadows, starts the licence server, then
 * installs and returns the address book.
 */
package com.AlreRel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * STAND-IN for the parts of a phone that the app reaches and Robolectric lacks: the phone's device
 * id, which TelephonyManager gives through Robolectric's shadow, its SMS feature, an empty address book
 * (ContactsStub), and the licence server (LicenceServerStub). The start and the tests call it first.
 * Built with the tests only, never into the app.
 */
public final class PhoneStub {

	/** An IMEI-shaped device id, as a phone has one */
	public static final String DEVICE_ID = "356938035643809";

	private PhoneStub() {
	}

	/**
	 * Gives the phone its device id, starts the licence server and installs the address book
	 * @return the address book, to add contacts to
	 */
	public static ContactsStub install() throws IOException {
		final TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(DEVICE_ID);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		LicenceServerStub.start();
		return ContactsStub.install();
	}
}
