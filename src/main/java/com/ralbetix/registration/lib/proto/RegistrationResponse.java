package com.ralbetix.registration.lib.proto;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registration server response helper.
 */
class RegistrationResponse {

    private static final String RESPONSE_TAG = "response";
    private static final String ERROR_TAG = "error";
    private static final String TRIAL_TAG = "trial";
    private static final String SIGNATURE_TAG = "signature";

    private int iError;
    private long iTrialExpiration;
    private String iSignature;

    /**
     * Constructor
     * @param aResponse Non-decoded string from server response
     */
    public RegistrationResponse(String aResponse) throws IOException {
        Document dom = XmlUtils.parseXml(aResponse);
        Element responseRoot = dom.getDocumentElement();
        // The tag comparison ignores case, so <Response> is accepted; any other root raises
        // IOException.
        if (!RESPONSE_TAG.equalsIgnoreCase(responseRoot.getTagName())) {
            throw new IOException("Invalid server response");
        }

        // Missing or non-numeric tags read as 0, so a response without an error tag counts as
        // NoError.
        iError = XmlUtils.getIntValue(responseRoot, ERROR_TAG);
        iTrialExpiration = XmlUtils.getLongValue(responseRoot, TRIAL_TAG);
        // The result is "" rather than null when the tag is missing, because root and name are
        // both non-null.
        iSignature = XmlUtils.getStringValue(responseRoot, SIGNATURE_TAG);
    }

    /**
     * Returns digital signature received from server
     * @return Non-null string
     */
    public String getSignature() {
        return (iSignature != null) ? iSignature : "";
    }

    /**
     * Returns date when trial period is expired
     * @return Date in milliseconds got as 'System.currentTimeMillis()'
     */
    public long getTrialExpirationDate() {
        // The server value is in seconds, e.g. 1700000000 becomes 1700000000000 ms.
        return iTrialExpiration * 1000;
    }

    /**
     * Returns error code.
     * @return
     */
    public Error getError() {
        Error errors[] = Error.values();
        // Codes map by ordinal, e.g. 4 gives NotRegistered. Negative codes or codes of 6 and above
        // give InternalError.
        return ((iError >= 0) && (iError < errors.length)) ? errors[iError] : Error.InternalError;
    }

    /**
     * Error code list
     */
    public static enum Error {
        /**
         * Declaration order defines the numeric code; reordering or inserting constants changes
         * how server codes are read.
         */
        NoError,
        IpAccessCounterExceeds,
        InternalError,
        BadRequest,
        NotRegistered,
        TrialMode
    }
}
