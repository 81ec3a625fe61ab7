/*
 * Builds the XML body of a registration request from a Credentials object. The constructor
 * validates the credentials before storing them. export creates a DOM whose root is "request" with
 * type="registration", adds a "credentials" element holding five text fields, and serializes it
 * through XmlUtils. toString returns the same text.
 */
package com.ralbetix.registration.lib.proto;

import com.ralbetix.registration.lib.Credentials;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Packet which contains user credentials
 */
class RegistrationPacket {

    private Credentials iCredentials;

    public RegistrationPacket(Credentials aCredentials) {
        // Runs before assignment, so a packet never holds null or invalid credentials: null throws
        // NullPointerException, and invalid credentials throw IllegalArgumentException.
        checkCredentials(aCredentials);
        iCredentials = aCredentials;
    }

    private void checkCredentials(Credentials aCredentials) {
        if (aCredentials == null) {
            throw new NullPointerException("Credentials aren't set");
        }

        if (!aCredentials.isValid()) {
            throw new IllegalArgumentException("Credentials are invalid");
        }
    }

    /**
     * Prepares content of registration packet
     * @return
     */
    public String export() {
        // Stays empty when newXmlDocument returns null after a parser configuration failure;
        // xmlToString also yields "" on serializer errors.
        String content = "";
        Document dom = XmlUtils.newXmlDocument();
        if (dom != null) {
            Element root = dom.createElement("request");
            root.setAttribute("type", "registration");
            dom.appendChild(root);

            populateCredentials(root, dom);
            content = XmlUtils.xmlToString(dom);
        }

        return content;
    }

    private void populateCredentials(Element aRoot, Document aDom) {
        // Append order fixes the output order: platform, platform_version, device_id,
        // application_name, application_version.
        Node credentials = aRoot.appendChild(aDom.createElement("credentials"));

        Node platform = credentials.appendChild(aDom.createElement("platform"));
        platform.appendChild(aDom.createTextNode(iCredentials.getPlatform()));

        Node platformVersion = credentials.appendChild(aDom.createElement("platform_version"));
        platformVersion.appendChild(aDom.createTextNode(iCredentials.getPlatformVersion()));

        Node deviceId = credentials.appendChild(aDom.createElement("device_id"));
        deviceId.appendChild(aDom.createTextNode(iCredentials.getDeviceId()));

        Node appName = credentials.appendChild(aDom.createElement("application_name"));
        appName.appendChild(aDom.createTextNode(iCredentials.getAppName()));

        Node appVersion = credentials.appendChild(aDom.createElement("application_version"));
        appVersion.appendChild(aDom.createTextNode(iCredentials.getAppVersion()));
    }

    //------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Builds a new document and XML string on every call; nothing is cached.
        return export();
    }
}
