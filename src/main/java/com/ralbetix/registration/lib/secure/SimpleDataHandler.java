/*
 * Sends a request with no headers and no body, and returns the response body as plain text read
 * through the inherited ServerDataHandler helpers. Unlike AesDataHandler, it applies no decoding
 * or decryption.
 */
package com.ralbetix.registration.lib.secure;

import com.ralbetix.registration.lib.server.ServerDataHandler;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class SimpleDataHandler extends ServerDataHandler {
	@Override
	public Collection<Header> requestHeaders() {
		return null;
	}

	@Override
	public HttpEntity requestEntity() {
		return null; // No data to send
	}

	@Override
	public String extractContent( HttpResponse aResponse ) {
		HttpEntity entity = aResponse.getEntity();
		// A response without an entity yields "", while a read failure yields null, so callers can
		// tell the two apart.
		String content = "";

		if ( entity != null ) {
			try {
				content = getContentFromStream( entity.getContent(), getContentEncoding( entity ) );
			} catch ( IllegalStateException ingored ) {
				content = null;
			} catch ( IOException ignored ) {
				content = null;
			}
		}
		return content;
	}

}
