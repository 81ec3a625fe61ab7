package com.ralbetix.registration.lib.proto;

import com.ralbetix.registration.lib.Credentials;
import com.ralbetix.registration.lib.CredentialsManager;
import com.ralbetix.registration.lib.RegistrationStatus;
import com.ralbetix.registration.lib.secure.AesDataHandler;
import com.ralbetix.registration.lib.server.ServerDataHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Aggregates protocol-specific classes used to transmit data between device and server
 */
public class ProtocolManager {

    private static final String PROTOCOL_PASSWORD = "PROTOCOL_PASSWORD_PLACEHOLDER";

    /**
     * The reference is weak, so this manager does not keep the CredentialsManager alive. Once it
     * is collected, get() returns null and preparing a request throws NullPointerException.
     */
    private WeakReference<CredentialsManager> iCredentialsManager;


    /**
     * Constructor
     * @param aCredManager Reference to CredentialsManager used to get credentials data to send to server
     */
    public ProtocolManager(CredentialsManager aCredManager) {
        iCredentialsManager = new WeakReference<CredentialsManager>(aCredManager);
    }

    /**
     * Returns object which handle process of registration request
     * @return Not-null reference
     */
    public ServerDataHandler prepareRegistrationRequest() {
        // The content is set into the handler before it is returned, so the caller receives a
        // filled request.
        AesDataHandler handler = new AesDataHandler(PROTOCOL_PASSWORD);
        prepareRegistrationContent(handler);
        return handler;
    }

    /**
     * Updates registration status using data received within response.
     * @param aServerResponse Plain response.
     * @param aStatus Reference to RegistrationStatus to be updated
     * @return Returns true in case response was parsed successfully
     */
    public boolean updateRegistrationStatus(String aServerResponse, RegistrationStatus aStatus) {
        boolean updateSuccess = true;

        try {
            // Malformed XML or a wrong root tag arrives as IOException and yields false with the
            // status untouched. A null response throws NullPointerException, which is not caught.
            RegistrationResponse response = new RegistrationResponse(aServerResponse);

            RegistrationResponse.Error responseError = response.getError();
            // Codes other than these three, including out-of-range codes mapped to InternalError,
            // return false and leave the status unchanged.
            switch (responseError) {
                case NoError:
                    // Only the signature changes; the trial expiration keeps its previous value.
                    // The signature is "" when the tag is absent.
                    aStatus.setSignature(response.getSignature());
                    break;

                case NotRegistered:
                    // Not registered clears both the signature and the trial expiration.
                    aStatus.setSignature(null);
                    aStatus.setTrialExpiration(0L);
                    break;

                case TrialMode:
                    // The value is already converted to milliseconds.
                    aStatus.setTrialExpiration(response.getTrialExpirationDate());
                    break;

                default:
                    updateSuccess = false;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
            updateSuccess = false;
        }

        return updateSuccess;
    }


    /**
     * Prepares protocol-specific content of request and sets it to receiver
     * @param aContainer Reference to receiver for protocol-specific data
     */
    private void prepareRegistrationContent(ProtocolDataContainer aContainer) {
        // Null or invalid credentials make RegistrationPacket throw NullPointerException or
        // IllegalArgumentException, and these propagate to the caller.
        Credentials credentials = iCredentialsManager.get().getCredentials();
        // Credentials are validated by RegistrationPacket

        RegistrationPacket regPacket = new RegistrationPacket(credentials);
        String requestContent = regPacket.export();

        aContainer.setProtocolContent(requestContent);
    }

}
