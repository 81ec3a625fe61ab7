/*
 * Checks an RSA signature against a product key derived from the current device id. The product
 * key is the device id encrypted with AES/ECB under the fixed key in Keys, Base32-encoded and
 * split into dash-separated groups of four. The bytes of that text are what the signature must
 * cover. Verification uses SHA1withRSA and a public key rebuilt from the hex modulus and exponent
 * in Keys. Signature errors give false rather than an exception.
 */
package com.ralbetix.registration.lib.secure;

import com.ralbetix.registration.lib.Credentials;
import com.ralbetix.registration.lib.CredentialsManager;
import com.ralbetix.utils.Base16;
import com.ralbetix.utils.Base32;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.RSAPublicKeySpec;

public class SignatureVerifier {

	/**
	 * The modulus and exponent are hex text, parsed with radix 16 in createPublicKey.
	 */
	private abstract static class Keys {

		/**
		 * Exponent 0x10001
		 */
		public static final String KPublicKeyExponent = "10001";

		/**
		 * Public key modulus.
		 */
		public static final String KPublicKeyModulus = "008a6ebc82eba714b6c71393d79588bd9b4b"
				+ "b4d68296b3f796f44da5953607d327044b55ca9785c336bf5a7ad628b672358f97a521620dc6" + "39bac61e6669ca11ef";

		/**
		 * AES key used to create the product key.
		 */
		public static final byte[] KProductAesKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	}

	/**
	 * A weak reference, so the verifier does not keep the manager alive. digest() calls get()
	 * without a null check, so the manager must still be reachable whenever a signature is
	 * verified.
	 */
	private WeakReference<CredentialsManager> iCredentialsManager;

	/**
	 * Creates the signature verifier.
	 * 
	 * @param aCredManager Credentials manager.
	 */
	public SignatureVerifier( CredentialsManager aCredManager ) {
		iCredentialsManager = new WeakReference<CredentialsManager>( aCredManager );

	}

	/**
	 * Verifies if the given signature is valid for the current device & product key.
	 * 
	 * @param aSignature Signature to verify.
	 * @return true if the signature is valid.
	 */
	public boolean verifySignature( String aSignature ) {
		return verifySignature( Base16.decode( aSignature ) );
	}

	/**
	 * Verifies if the given signature is valid for the current device & product key.
	 * 
	 * @param aSignature Signature to verify.
	 * @return true if the signature is valid.
	 */
	public boolean verifySignature( byte[] aSignature ) {
		boolean isValid = false;
		// Computed outside the try, so a failure here, such as a collected manager, propagates
		// instead of returning false.
		byte[] digest = digest();
		try {
			Signature rsaSignature = Signature.getInstance( "SHA1withRSA" );
			rsaSignature.initVerify( createPublicKey() );
			// Signature applies SHA-1 itself; what is fed in is the product key text, not a
			// precomputed hash.
			rsaSignature.update( digest );
			isValid = rsaSignature.verify( aSignature );
		} catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
		} catch ( InvalidKeyException e ) {
			e.printStackTrace();
		} catch ( SignatureException e ) {
			e.printStackTrace();
		}
		return isValid;
	}

	/**
	 * Generates the digest of the credentials to verify the signature.
	 * 
	 * @return Byte array with the encryption of the credentials for verification.
	 */
	private byte[] digest() {
		Credentials credentials = iCredentialsManager.get().getCredentials();
		String productKey = createProductKey( credentials.getDeviceId() );
		// getBytes() uses the platform default charset.
		byte[] digest = productKey.getBytes();
		return digest;
	}

	/**
	 * Encrypts the given content with AES.
	 * 
	 * @param aKey AES key.
	 * @param aContent Data to encrypt.
	 * @return Encrypted bytes.
	 */
	private byte[] encryptAes( byte[] aKey, String aContent ) {
		// A new ECB engine is built per call; encrypt(String) returns null if the default charset
		// name is unsupported.
		CryptoEngine crypto = new CryptoEngine( aKey, CryptoEngine.Mode.ECB, CryptoEngine.Padding.PKCS7Padding );
		return crypto.encrypt( aContent );
	}

	/**
	 * Creates the product key based on the given content.
	 * 
	 * @param aBaseData Content to generate the product key.
	 * @return String with the product key based on the given content
	 */
	private String createProductKey( String aBaseData ) {
		byte[] aesEncrypted = encryptAes( Keys.KProductAesKey, aBaseData );
		String productKey = Base32.encode( aesEncrypted );
		// For example, a Base32 text "ABCDEFGHIJ" becomes "ABCD-EFGH-IJ".
		productKey = separateString( productKey, 4, '-' );
		return productKey;
	}

	/**
	 * Generates the public key that can be used to verify signatures.
	 * 
	 * @return Public key to verify signatures.
	 */
	private PublicKey createPublicKey() {
		PublicKey publicKey = null;
		try {
			publicKey = KeyFactory.getInstance( "RSA" ).generatePublic(
					new RSAPublicKeySpec( new BigInteger( Keys.KPublicKeyModulus, 16 ), new BigInteger(
							Keys.KPublicKeyExponent, 16 ) ) );

		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return publicKey;
	}

	/**
	 * This method separates a string with certain period and symbol.
	 * 
	 * @param aContent String to separate.
	 * @param aGroupSize String separation period.
	 * @param aSymbol Separation symbol.
	 * @return Separated string.
	 */
	private static String separateString( String aContent, int aGroupSize, char aSymbol ) {
		StringBuilder strBuilder = new StringBuilder();
		int strLength = aContent.length();
		// aGroupSize must be positive because i advances by it. For "ABCDEFGH" and 4: i=0 appends
		// "ABCD" and a dash since 4<8; i=4 appends "EFGH" with no dash since 8<8 fails. An empty
		// input returns "".
		for ( int i = 0; i < strLength; i += aGroupSize ) {
			int leftLength = Math.min( aGroupSize, strLength - i );
			strBuilder.append( aContent.substring( i, i + leftLength ) );
			if ( i + aGroupSize < strLength ) {
				strBuilder.append( aSymbol );
			}
		}
		return strBuilder.toString();
	}
}
