package com.ralbetix.registration.lib.proto;

/**
 * Interface for entity which may hold request
 * or response protocol packet. That packet may be in encoded state
 */
public interface ProtocolDataContainer {

    /**
     * ProtocolManager passes the exported request XML here, which is "" if building it failed.
     */
    void setProtocolContent(String aData);

    /**
     * Returns protocol content
     * @return Returns not-null value
     */
    String getProtocolContent();
}
