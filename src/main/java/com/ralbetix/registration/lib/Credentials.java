/*
 * Holds the five values sent to identify a request: platform, platform version, device id, app
 * name and app version. isValid accepts the set only when all five are non-null and non-empty.
 */
package com.ralbetix.registration.lib;

public class Credentials {

    private String iPlatform;
    private String iPlatformVersion;
    private String iAppName;
    private String iAppVersion;
    private String iDeviceId;

    public void setDeviceId(String aDeviceId) {
        iDeviceId = aDeviceId;
    }

    public void setPlatform(String aPlatform) {
        iPlatform = aPlatform;
    }

    public void setPlatformVersion(String aPlatformVersion) {
        iPlatformVersion = aPlatformVersion;
    }

    public String getPlatform() {
        return iPlatform;
    }

    public String getPlatformVersion() {
        return iPlatformVersion;
    }

    public String getDeviceId() {
        return iDeviceId;
    }

    public void setAppName(String aAppName) {
        iAppName = aAppName;
    }

    public String getAppName() {
        return iAppName;
    }

    public void setAppVersion(String aAppVersion) {
        iAppVersion = aAppVersion;
    }

    public String getAppVersion() {
        return iAppVersion;
    }

    /**
     * 
     * @return true if all credentials are specified and are valid, otherwise
     *         false.
     */
    public boolean isValid() {
        // Each check is ANDed with &=, so one null or empty field makes the result false. For
        // example, a null device id, which occurs when no telephony service was found, fails the
        // whole set. All five fields are always evaluated.
        boolean isValid = true;
        isValid &= iPlatform != null && iPlatform.length() > 0;
        isValid &= iPlatformVersion != null && iPlatformVersion.length() > 0;
        isValid &= iDeviceId != null && iDeviceId.length() > 0;
        isValid &= iAppName != null && iAppName.length() > 0;
        isValid &= iAppVersion != null && iAppVersion.length() > 0;
        return isValid;
    }
}
