/*
 * Runs one local HTTP server per JVM that reads each registration request to its end and answers
 * with the same encrypted refusal.
 */
package com.AlreRel.stubs;

import com.ralbetix.registration.lib.secure.AesDataHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the licence server, which can't be had here. A small HTTP server on 127.0.0.1:80
 * (stubs/hosts points regserver.example at it through -Djdk.net.hosts.file) that answers every
 * registration request with a refusal: the protocol's NotRegistered answer (error 4), encrypted and
 * Base32-encoded as AesDataHandler.extractContent decodes it. It never sends a signature or a trial
 * date. Built with the tests only, never into the app.
 */
public final class LicenceServerStub {

	/** The protocol's shared password, as ProtocolManager gives it */
	private static final String PROTOCOL_PASSWORD = "PROTOCOL_PASSWORD_PLACEHOLDER";
	/** NotRegistered in RegistrationResponse.Error */
	private static final String REFUSAL = "<response><error>4</error></response>";

	private static HttpServer iServer;

	private LicenceServerStub() {
	}

	/** Starts the server once per JVM */
	public static synchronized void start() throws IOException {
		if (iServer == null) {
			iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			iServer.createContext("/scripts/register.php5", new HttpHandler() {
				public void handle(final HttpExchange aExchange) throws IOException {
					final InputStream request = aExchange.getRequestBody();
					while (request.read() != -1) {
						// the request is read and not looked at: every copy is refused
					}
					final byte[] body = encode(REFUSAL).getBytes("US-ASCII");
					aExchange.sendResponseHeaders(200, body.length);
					final OutputStream response = aExchange.getResponseBody();
					response.write(body);
					response.close();
				}
			});
			iServer.start();
		}
	}

	/** Encrypts and encodes aContent with the app's own AesDataHandler, as a request would be */
	private static String encode(final String aContent) throws IOException {
		final AesDataHandler handler = new AesDataHandler(PROTOCOL_PASSWORD);
		handler.setProtocolContent(aContent);
		return URLEncodedUtils.parse(handler.requestEntity()).get(0).getValue();
	}
}
