/*
 * Tests the registration library on its own, with PhoneStub installed and an application name and
 * version set in a CredentialsManager before each test. RegistrationEngine keeps its first-launch,
 * single-shot and lock state across instances, which the first test checks by building a second
 * engine. ProtocolManager builds the encrypted request and reads server answers into a
 * RegistrationStatus, and the data handlers turn HTTP responses back into content. The encodings
 * and FileStoreUtils are checked on good and bad input.
 */
package com.ralbetix.registration.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.AlreRel.Ui;
import com.AlreRel.stubs.PhoneStub;
import com.ralbetix.registration.lib.proto.ProtocolDataContainer;
import com.ralbetix.registration.lib.proto.ProtocolManager;
import com.ralbetix.registration.lib.secure.AesDataHandler;
import com.ralbetix.registration.lib.secure.SignatureVerifier;
import com.ralbetix.registration.lib.secure.SimpleDataHandler;
import com.ralbetix.registration.lib.server.ServerDataHandler;
import com.ralbetix.utils.Base16;
import com.ralbetix.utils.Base2;
import com.ralbetix.utils.Base32;
import com.ralbetix.utils.FileStoreUtils;

import org.apache.http.HttpVersion;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** The registration library: status and storage, the protocol, its encryption and encodings */
@RunWith(RobolectricTestRunner.class)
public class RegistrationLibraryTest {

	private CredentialsManager iCredentials;

	@Before
	public void setUp() throws Exception {
		PhoneStub.install();
		iCredentials = new CredentialsManager(Ui.context());
		// Without an application name and version the request cannot be built, as the last step of
		// requestIsEncryptedAndAResponseDecrypted shows.
		iCredentials.setAppCredentials("Msg-In-Time", "1.00.016");
	}

	@Test
	public void freshInstallHasTheSingleShotAndStoresItsUse() {
		// A fresh install is on its first launch and has only the single shot: not registered, no
		// trial, not denied.
		final RegistrationEngine engine = new RegistrationEngine(Ui.context());
		assertTrue(engine.isFirstLaunch());
		final RegistrationStatus status = engine.getRegistrationStatus();
		assertTrue(status.isSingleShot());
		assertFalse(status.isRegistered() || status.isTrial() || status.isAccessDenied());

		// Uses the single shot: clear it, store the status, lock it. A second engine must read all
		// of it back, with no request started.
		status.setSingleShot(false);
		engine.updateRegistrationStatus(status);
		engine.lockSingleShot();
		final RegistrationEngine later = new RegistrationEngine(Ui.context());
		assertFalse(later.isFirstLaunch());
		assertTrue(later.getRegistrationStatus().isAccessDenied());
		assertTrue(later.isSingleShotLocked());
		assertFalse(later.isRequestInitiated());

		// an ended trial is no trial
		status.setTrialExpiration(System.currentTimeMillis() - 1000);
		assertTrue(status.isAccessDenied());
		try {
			// load refuses a UiSettings with IllegalArgumentException.
			status.load(new UiSettings());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * True when the answer was understood and applied to aStatus; false when it was refused, and
	 * then aStatus is left as it was.
	 */
	private boolean answer(final String aResponse, final RegistrationStatus aStatus) {
		return new ProtocolManager(iCredentials).updateRegistrationStatus(aResponse, aStatus);
	}

	@Test
	public void protocolManagerReadsEachServerAnswer() {
		final RegistrationStatus status = new RegistrationStatus(iCredentials);
		status.setSingleShot(true);
		// Error 0 with a signature is understood, but a signature that fails to verify leaves the
		// status unregistered.
		assertTrue(answer("<response><error>0</error><signature>00ff</signature></response>", status));
		assertFalse(status.isRegistered());

		status.setSingleShot(true);
		// Error 4 is understood yet changes nothing: the single shot stays and no trial is set.
		assertTrue(answer("<response><error>4</error></response>", status));
		assertTrue(status.isSingleShot());
		assertEquals(0, status.getTrialExpiration());

		// Error 5 grants a trial and ends the single shot; the value is scaled by 1000, so 1000
		// becomes 1000000. The root name is matched regardless of case.
		assertTrue(answer("<Response><error>5</error><trial>1000</trial></Response>", status));
		assertEquals(1000000, status.getTrialExpiration());
		assertFalse(status.isSingleShot());

		// Errors 3 and 9, a root other than response, and text that is not XML are all refused and
		// leave the trial as it was.
		assertFalse(answer("<response><error>3</error></response>", status));
		assertFalse(answer("<response><error>9</error></response>", status));
		assertFalse(answer("<request/>", status));
		assertFalse(answer("not xml", status));
		assertEquals(1000000, status.getTrialExpiration());
	}

	@Test
	public void requestIsEncryptedAndAResponseDecrypted() throws Exception {
		final ServerDataHandler request = new ProtocolManager(iCredentials).prepareRegistrationRequest();
		final String content = ((ProtocolDataContainer) request).getProtocolContent();
		// The plain content carries the device id, but the value actually sent, the first form
		// parameter, shows no trace of it.
		assertTrue(content.contains("<device_id>" + PhoneStub.DEVICE_ID + "</device_id>"));
		final String sent = URLEncodedUtils.parse(request.requestEntity()).get(0).getValue();
		assertFalse(sent.contains("device_id"));

		// When the sent value is fed back as a response body, this handler must give the plain
		// content again.
		final AesDataHandler handler = new AesDataHandler("PROTOCOL_PASSWORD_PLACEHOLDER");
		final BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(sent));
		assertEquals(content, handler.extractContent(response));

		// a body that is no ciphertext, a ciphertext cut short or a failed read give no content
		response.setEntity(new StringEntity("<html>Bad gateway</html>"));
		assertNull(handler.extractContent(response));
		// Only the first 16 decoded bytes, encoded again: a ciphertext cut short.
		response.setEntity(new StringEntity(Base32.encode(Arrays.copyOf(Base32.decode(sent), 16))));
		assertNull(handler.extractContent(response));
		// A body whose read fails gives null rather than an exception.
		response.setEntity(new InputStreamEntity(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		}, -1));
		assertNull(new SimpleDataHandler().extractContent(response));

		try {
			// Credentials with no application name and version are refused when the request is
			// built.
			new ProtocolManager(new CredentialsManager(Ui.context())).prepareRegistrationRequest();
			fail();
		} catch (IllegalArgumentException expected) {
			// no application name and version
		}
	}

	@Test
	public void encodingsRoundTripAndRefuseBadInput() throws Exception {
		// Hex decoding accepts both cases, two characters per byte.
		assertArrayEquals(new byte[] { 0x3f, (byte) 0xa0 }, Base16.decode("3fA0"));
		// Base2 writes each byte as eight bits, highest first: −1 is 11111111 and 5 is 00000101.
		assertEquals("1111111100000101", Base2.encode(new byte[] { -1, 5 }));
		assertArrayEquals(new byte[] { -1, 5 }, Base2.decode("1111111100000101"));
		assertEquals("96", Base32.encode(new byte[] { -1 }));
		final byte[] data = { 0, 1, -2, 3, -4, 5, -6, 7, -8 };
		// Every length from 0 to 9 must come back unchanged, the empty array included; decoding
		// also accepts lower case.
		for (int length = 0; length <= data.length; length++) {
			final byte[] part = new byte[length];
			System.arraycopy(data, 0, part, 0, length);
			assertArrayEquals(part, Base32.decode(Base32.encode(part)));
		}
		assertArrayEquals(data, Base32.decode(Base32.encode(data).toLowerCase(Locale.ROOT)));
		try {
			// Odd-length hex is refused with IllegalArgumentException, while the Base2 and Base32
			// decoders below throw IOException.
			Base16.decode("abc");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A length that is not a multiple of eight, and a character other than 0 or 1.
		for (final String bad : new String[] { "101", "1010101x" }) {
			try {
				Base2.decode(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
		for (final String bad : new String[] { "9", "97", "9!" }) {
			try {
				Base32.decode(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void aFailedWriteKeepsTheStoredData() {
		// new Object() is not Serializable, so writing this list fails; the test expects false,
		// with the earlier store left as it was.
		final ArrayList<Object> unserializable = new ArrayList<Object>(Arrays.asList(new Object()));
		final File store = new File(Ui.context().getFilesDir(), "store");
		assertTrue(FileStoreUtils.writeStore("kept", store));
		assertFalse(FileStoreUtils.writeStore(unserializable, store));
		assertEquals("kept", FileStoreUtils.readStore(store));

		// The same rule holds for the overload that takes a context and a name.
		FileStoreUtils.writeStore("kept", Ui.context(), "settings");
		FileStoreUtils.writeStore(unserializable, Ui.context(), "settings");
		assertEquals("kept", FileStoreUtils.readStore(Ui.context(), "settings"));
	}

	@Test
	public void signatureThatDoesNotMatchIsRefused() {
		final StringBuilder signature = new StringBuilder();
		// 64 bytes from 00 to 3f in hex, 128 characters that form no valid signature.
		for (int i = 0; i < 64; i++) {
			signature.append(String.format("%02x", i));
		}
		assertFalse(new SignatureVerifier(iCredentials).verifySignature(signature.toString()));
		final RegistrationStatus status = new RegistrationStatus(iCredentials);
		status.setSignature(signature.toString());
		assertFalse(status.isRegistered());
	}
}
