/*
 * Wraps a pair of JCE AES ciphers, one for encrypting and one for decrypting, both set up once by
 * initCrypto from a key, mode and padding. Every encrypt and decrypt overload ends in
 * fromInputToOutput, which streams the data through a CipherInputStream. The string and byte-array
 * forms wrap that path in in-memory streams and turn failures into null or partial results rather
 * than exceptions. The two Cipher objects are fields reused by every call, so one instance must
 * not be used from several threads at once.
 */
package com.ralbetix.registration.lib.secure;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a class that handles AES encryption.
 */
class CryptoEngine {

  public enum Mode {
    ECB, CBC
  }

  public enum Padding {
    NoPadding, ZeroBytePadding, PKCS5Padding, PKCS7Padding
  }

  private static final String ALGORITHM = "AES";
  private static final String HASH_METHOD = "MD5";
  /**
   * Used only by the no-argument constructor when it generates a random key.
   */
  private static final int KEY_SIZE = 128;
  private static final int BUFFER_SIZE = 512;
  /**
   * Only the first 16 bytes are passed to IvParameterSpec in initCrypto; the remaining bytes are
   * never read.
   */
  private static final byte[] IV = { -33, -118, 29, 73, 41, -8, -34, 54, 44, 22, 93, 102, 81, -22, -64, -95, 126, 0,
      -78, 49, 30, 91, 90, -37, 23, -121, 94, -22, -47, -118, -24, 36, 127, -9, -48, -102, -48, -114, 90, 111, 92, 83,
      32, 8, -120, 80, 76, 43, 62, 13, -122, 35, -27, -111, -11, -75, 102, 100, 66, 44, 41, -113, -108, 77 };

  private Cipher iEncCipher;
  private Cipher iDecCipher;

  /**
   * The generated key is never exposed, so data encrypted here can only be decrypted by this same
   * instance. If generation fails, the exception is swallowed and both ciphers stay null.
   */
  public CryptoEngine() {
    try {
      KeyGenerator kgen = KeyGenerator.getInstance( ALGORITHM );
      kgen.init( KEY_SIZE );
      initCrypto( kgen.generateKey(), Mode.CBC, Padding.PKCS5Padding );
    } catch ( Exception ignored ) {
    }
  }

  /**
   * The key is the MD5 digest of the UTF-8 bytes of aKey, always 16 bytes, so a one-character
   * password and a long one both give an AES-128 key.
   */
  public CryptoEngine( String aKey ) {
    byte[] hash = generateHash( aKey );
    SecretKeySpec skey = new SecretKeySpec( hash, ALGORITHM );
    initCrypto( skey, Mode.CBC, Padding.PKCS5Padding );
  }

  /**
   * aKey must have a valid AES key length (16, 24 or 32 bytes); otherwise Cipher.init fails inside
   * initCrypto, where the error is only printed.
   */
  public CryptoEngine( byte[] aKey, Mode aMode, Padding aPadding ) {
    SecretKeySpec skey = new SecretKeySpec( aKey, ALGORITHM );
    initCrypto( skey, aMode, aPadding );
  }

  /**
   * Initializes the crypto components.
   * 
   * @param aKey Intialization key.
   * @param aMode Engine mode.
   * @param aPadding Engine padding.
   */
  private void initCrypto( SecretKey aKey, Mode aMode, Padding aPadding ) {
    try {
      // For example, CBC with PKCS5Padding gives the transformation "AES/CBC/PKCS5Padding".
      String cipherTransform = ALGORITHM + "/" + aMode.name() + "/" + aPadding.name();
      iEncCipher = Cipher.getInstance( cipherTransform );
      iDecCipher = Cipher.getInstance( cipherTransform );

      switch ( aMode ) {
      case ECB:
        iEncCipher.init( Cipher.ENCRYPT_MODE, aKey );
        iDecCipher.init( Cipher.DECRYPT_MODE, aKey );
        break;
      case CBC:
        // Both ciphers share this fixed IV, so any engine built from the same key can decrypt the
        // output without the IV being sent with it.
        AlgorithmParameterSpec paramSpec = new IvParameterSpec( IV, 0, 16 );
        iEncCipher.init( Cipher.ENCRYPT_MODE, aKey, paramSpec );
        iDecCipher.init( Cipher.DECRYPT_MODE, aKey, paramSpec );
        break;
      // Unreachable with the two current Mode values; a new mode added without a case here would
      // leave the ciphers uninitialized.
      default:
        break;
      }
    } catch ( Exception e ) {
      // Failures are only printed, so construction always completes even when the ciphers are
      // unusable.
      e.printStackTrace();
    }
  }

  /**
   * Encrypts from the specified input stream to the specified output stream.
   * 
   * @param aIn Input stream with data to encrypt.
   * @param aOut Output stream to write the encrypted data.
   * @throws IOException If the data can't be read or encrypted.
   */
  public void encrypt( InputStream aIn, OutputStream aOut ) throws IOException {
    fromInputToOutput( iEncCipher, aIn, aOut );
  }

  /**
   * Encrypts the data from the specified input stream.
   * 
   * @param aIn Input stream with the data to encrypt.
   * @return Byte array with the encrypted data.
   */
  public byte[] encrypt( InputStream aIn ) {
    // On an IOException the bytes written before the failure are returned, possibly an empty
    // array, never null.
    ByteArrayOutputStream destStream = new ByteArrayOutputStream();
    try {
      encrypt( aIn, destStream );
    } catch ( IOException ignored ) {
    }
    return destStream.toByteArray();
  }

  /**
   * Encrypts the data contained in the given string.
   * 
   * @param aData String containing the data to encrypt.
   * @return Byte array with the encrypted data. Null on errors.
   */
  public byte[] encrypt( String aData ) {
    byte[] result = null;
    try {
      result = encrypt( aData, Charset.defaultCharset().name() );
    } catch ( UnsupportedEncodingException ignored ) {
    }
    return result;
  }

  /**
   * Encrypts the data contained in the given string.
   * 
   * @param aData String containing the data to encrypt.
   * @param aEncoding Encoding in which data is to be converted to bytes
   * @return Byte array with the encrypted data.
   * @throws UnsupportedEncodingException Handles the encoding-related exception.
   */
  public byte[] encrypt( String aData, String aEncoding ) throws UnsupportedEncodingException {
    // A null aData throws NullPointerException here, before any encryption starts.
    return encrypt( aData.getBytes( aEncoding ) );
  }

  /**
   * Encrypts the bytes in the given byte array.
   * 
   * @param aData Byte array with data to encrypt.
   * @return Byte array with the encrypted data.
   */
  public byte[] encrypt( byte[] aData ) {
    ByteArrayInputStream srcStream = new ByteArrayInputStream( aData );
    return encrypt( srcStream );
  }

  /**
   * Writes all data in an input stream to an output stream using a certain cipher.
   * 
   * @param aCipher Cipher to do the ciphering
   * @param aIn Source of the input
   * @param aOut Destination where output must be written
   * @throws IOException If reading or writing fails, or the cipher refuses the data, such as a bad
   *           padding on decryption.
   */
  private static void fromInputToOutput( Cipher aCipher, InputStream aIn, OutputStream aOut ) throws IOException {
    byte[] buffer;
    InputStream bufferedIn;
    buffer = new byte[BUFFER_SIZE];
    // CipherInputStream runs doFinal when aIn ends, adding or checking the padding. doFinal also
    // resets the cipher to its initialized state, which is why the same field ciphers can serve
    // later calls.
    bufferedIn = new BufferedInputStream( new CipherInputStream( aIn, aCipher ) );

    // Reads grab at most BUFFER_SIZE bytes, so small blocks are not
    // written to the output stream one by one.
    int numRead;
    // read returns -1 only at the end of the stream; each pass writes at most BUFFER_SIZE bytes.
    while ( ( numRead = bufferedIn.read( buffer ) ) >= 0 ) {
      aOut.write( buffer, 0, numRead );
    }
    // aOut is flushed but not closed; the caller owns it.
    aOut.flush();
  }

  /**
   * Decrypts from the specified input stream to the specified output stream.
   * 
   * @param aIn Input stream with data to decrypt.
   * @param aOut Output stream to write the decrypted data.
   * @throws IOException If the data can't be read or decrypted.
   */
  public void decrypt( InputStream aIn, OutputStream aOut ) throws IOException {
    fromInputToOutput( iDecCipher, aIn, aOut );
  }

  /**
   * Decrypts the data from the given input stream
   * 
   * @param aIn Stream with the data to decrypt.
   * @param aEncoding Encoding with which to convert bytes to a string.
   * @return String with decrypted data.
   * @throws IOException If the data can't be read or decrypted, or the encoding is not supported.
   */
  public String decrypt( InputStream aIn, String aEncoding ) throws IOException {
    ByteArrayOutputStream destStream = new ByteArrayOutputStream();
    decrypt( aIn, destStream );
    // An unsupported charset name throws UnsupportedEncodingException, which is an IOException and
    // so falls under this method's throws clause.
    return destStream.toString( aEncoding );
  }

  /**
   * Decrypts the data from the given input stream.
   * 
   * @param aIn Stream with the data to decrypt.
   * @return A string with the descripted data. Null on errors.
   */
  public String decrypt( InputStream aIn ) {
    String s = null;
    try {
      // Any read, decrypt or charset failure becomes null here, which callers such as
      // AesDataHandler pass on as their own result.
      s = decrypt( aIn, Charset.defaultCharset().name() );
    } catch ( IOException ignored ) {
    }
    return s;
  }

  /**
   * Decrypts the bytes in the specified byte array.
   * 
   * @param aCipherText Byte array to decrypt.
   * @return A string with descripted data. Null on errors.
   */
  public String decrypt( byte[] aCipherText ) {
    ByteArrayInputStream srcStream = new ByteArrayInputStream( aCipherText );
    String result = decrypt( srcStream );
    try {
      srcStream.close();
    } catch ( IOException ignored ) {
    }
    return result;
  }

  /**
   * Generates an MD5 hash of the provided input.
   * 
   * @param aInput String for which to compute the hash.
   * @return Byte array with the hash of the given data.
   */
  private static byte[] generateHash( String aInput ) {
    // Returns null if hashing fails; SecretKeySpec then rejects the null key with
    // IllegalArgumentException in the string constructor.
    byte[] md5result = null;
    try {
      byte[] bytesOfMessage = aInput.getBytes( "UTF-8" );
      MessageDigest md = MessageDigest.getInstance( HASH_METHOD );
      md5result = md.digest( bytesOfMessage );
    } catch ( Exception ignored ) {
    }
    return md5result;
  }
}
