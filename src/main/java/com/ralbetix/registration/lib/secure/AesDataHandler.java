/*
 * Sends a protocol message to the server as an AES-encrypted, Base32-encoded form field and turns
 * encrypted responses back into plain text. setProtocolContent encrypts the message once and keeps
 * only the Base32 ciphertext. requestEntity then posts that stored text, and getProtocolContent
 * decrypts it again when asked. extractContent reads the response body with the inherited stream
 * helpers, Base32-decodes it and decrypts it. Both directions use the one CryptoEngine, whose key
 * is derived from the constructor password.
 */
package com.ralbetix.registration.lib.secure;

import com.ralbetix.registration.lib.proto.ProtocolDataContainer;
import com.ralbetix.registration.lib.server.ServerDataHandler;
import com.ralbetix.utils.Base32;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AesDataHandler extends ServerDataHandler implements ProtocolDataContainer {

	private CryptoEngine iCryptoEngine;
	private String iEncryptedContent;

	/**
	 * The password is required because CryptoEngine hashes it into the AES key; a null password
	 * would leave that hash null.
	 */
	public AesDataHandler( String aPassword ) {
		if ( aPassword == null || aPassword.length() == 0 ) {
			throw new IllegalArgumentException( "Encryption key must be set" );
		}
		iCryptoEngine = new CryptoEngine( aPassword );
		iEncryptedContent = null;
	}

	@Override
	public Collection<Header> requestHeaders() {
		return null;
	}

	@Override
	public HttpEntity requestEntity() {
		UrlEncodedFormEntity entity = null;
		// With no content set, or after setProtocolContent(null), no entity is built and null is
		// returned.
		if ( iEncryptedContent != null ) {
			try {
				List<NameValuePair> pairs = new Vector<NameValuePair>();
				pairs.add( new BasicNameValuePair( "request", iEncryptedContent ) );
				entity = new UrlEncodedFormEntity( pairs );
			} catch ( UnsupportedEncodingException ignored ) {
				ignored.printStackTrace();
				// Impossible
			}
		}
		return entity;
	}

	@Override
	public String extractContent( HttpResponse aResponse ) {
		HttpEntity entity = aResponse.getEntity();
		// Starts as an empty string, so a response without an entity yields "". A read or Base32
		// failure yields null, and so does a body that fails to decrypt, because
		// CryptoEngine.decrypt returns null on errors.
		String content = "";

		if ( entity != null ) {
			try {
				content = getContentFromStream( entity.getContent(), getContentEncoding( entity ) );
				byte[] cipherData = Base32.decode( content );
				content = iCryptoEngine.decrypt( cipherData );
			} catch ( IllegalStateException ingored ) {
				content = null;
			} catch ( IOException ignored ) {
				// Not read or not encoded ciphertext: no content, rather than the raw response
				content = null;
			}
		}
		return content;
	}

	@Override
	public void setProtocolContent( String aContent ) {
		if ( aContent == null ) {
			iEncryptedContent = null;
		} else {
			try {
				// Encrypting with the platform default charset matches CryptoEngine.decrypt, which
				// also decodes with the default charset, so getProtocolContent reproduces the
				// original text.
				byte[] cipherData = iCryptoEngine.encrypt( aContent, Charset.defaultCharset().name() );
				iEncryptedContent = Base32.encode( cipherData );
			} catch ( UnsupportedEncodingException e ) {
				// Should not happen.
				iEncryptedContent = null;
			}
		}

	}

	@Override
	public String getProtocolContent() {
		String decrypredContent = null;
		if ( iEncryptedContent != null ) {
			try {
				// Decrypts the stored ciphertext on every call instead of keeping a plain copy;
				// returns null when nothing is set or decoding fails.
				byte[] cipherData = Base32.decode( iEncryptedContent );
				decrypredContent = iCryptoEngine.decrypt( cipherData );
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}

		return decrypredContent;
	}
}
