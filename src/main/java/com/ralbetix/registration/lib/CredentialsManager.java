/*
 * Gathers identity data for server requests. The telephony service is looked up once at
 * construction, and the app name and version arrive later through setAppCredentials.
 * getCredentials builds a new Credentials snapshot from these on every call.
 */
package com.ralbetix.registration.lib;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;

/**
 * Manages the credentials of user's mobile device.
 * 
 */
public class CredentialsManager {

    private WeakReference<Context> iContext;
    private TelephonyManager iTelephony;
    private String iAppName;
    private String iAppVersion;

    public CredentialsManager(Context aContext) {
        iContext = new WeakReference<Context>(aContext);
        // The context is dereferenced immediately, so a null context fails here. The telephony
        // manager may be null; getCredentials checks for that.
        iTelephony = (TelephonyManager) iContext.get().getSystemService(Context.TELEPHONY_SERVICE); 
    }

    /**
     * Sets the credentials of the application versions the library will be
     * registered for.
     * 
     * @param aAppName
     *            the name of the application as per Android market
     * @throws IllegalArgumentException
     *             if the specified name or version is null, or empty
     */
    public void setAppCredentials(String aAppName, String aAppVersion) {
        // Both values must be non-null and non-empty; the fields are left unchanged when the check
        // throws.
        if (aAppName == null || aAppName.length() == 0 || aAppVersion == null
                || aAppVersion.length() == 0) {
            throw new IllegalArgumentException("Invalid application name and/or version");
        }
        iAppName = aAppName;
        iAppVersion = aAppVersion;
    }

    /**
     * Retrieves credentials of user's device and the application which uses
     * library in order to validate client credentials on the server.
     * 
     * @return instance of user's credentials
     */
    public Credentials getCredentials() {
        // An anonymous subclass whose initializer copies the current values. Called before
        // setAppCredentials, it carries null app name and version, which isValid rejects. The
        // platform version is SDK_INT as decimal text, so 19 becomes "19". Without a telephony
        // service the device id stays null.
        return new Credentials() {
            {
                setPlatform("Android");
                setPlatformVersion(String.valueOf(Build.VERSION.SDK_INT));
                if (iTelephony != null) {
					setDeviceId(iTelephony.getDeviceId());
				}
                setAppName(iAppName);
                setAppVersion(iAppVersion);
            }
        };
    }
}
