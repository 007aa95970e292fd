/*
 * Encrypts and decrypts strings with DES in CBC mode and PKCS5 padding, carrying the ciphertext as
 * Base64 text with no line breaks. Both directions build their cipher through setupCipher from the
 * key string's bytes and the fixed parameter block, so a value decrypts only with the key it was
 * encrypted with. main wraps the two methods for command-line use.
 */
package net.talveren.asdk.unity;

import android.util.Base64;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class GreeConsumerProtect {

	/**
	 * Encoded DES algorithm parameters passed to AlgorithmParameters.init. Both directions share
	 * them, so changing them makes existing ciphertext undecryptable.
	 */
	private static final byte enc_param_[] = {
	      0x04, 0x08, (byte)0x80, 0x38,
	            0x14,       (byte)0x83, (byte)0xB1, (byte)0xC0,
	      (byte)0x93, 0x79};

	private static Cipher setupCipher(int ci_mode, String secretKey) throws
	      NoSuchAlgorithmException,
	      IOException,
	      NoSuchPaddingException,
	      InvalidKeyException,
	      InvalidAlgorithmParameterException {
	    // The key bytes come from String.getBytes with the platform default charset, so the same
	    // key string must give the same bytes on both sides.
	    SecretKeySpec sks = new SecretKeySpec(secretKey.getBytes(), "DES");
	    AlgorithmParameters saprm = AlgorithmParameters.getInstance("DES");
	    saprm.init(enc_param_);
	    Cipher cp = Cipher.getInstance("DES/CBC/PKCS5Padding");
	    cp.init(ci_mode, sks, saprm);
	    return cp;
	}

	public static String encrypt(String encValue, String secretKey) throws
	      NoSuchAlgorithmException,
	      IOException,
	      NoSuchPaddingException,
	      InvalidKeyException,
	      InvalidAlgorithmParameterException,
	      IllegalBlockSizeException,
	      BadPaddingException {
	    Cipher cp = setupCipher(Cipher.ENCRYPT_MODE, secretKey);

	    // The plaintext is encoded with the default charset. Base64 output is ASCII, so reading it
	    // as ISO-8859-1 loses nothing.
	    byte[] b2 = Base64.encode(cp.doFinal(encValue.getBytes()), Base64.NO_WRAP);
	    return new String(b2, "iso-8859-1");
	}

	public static String decrypt(String decValue, String secretKey) throws
	      NoSuchAlgorithmException,
	      IOException,
	      NoSuchPaddingException,
	      InvalidKeyException,
	      InvalidAlgorithmParameterException,
	      IllegalBlockSizeException,
	      BadPaddingException {
	    // Base64 is decoded before the cipher is built, so malformed input fails here with
	    // IllegalArgumentException before any cipher work.
	    byte[] decArr = Base64.decode(decValue, Base64.NO_WRAP);
	    Cipher cp = setupCipher(Cipher.DECRYPT_MODE, secretKey);
	    // The result is decoded with the default charset, matching the getBytes call in encrypt.
	    return new String(cp.doFinal(decArr));
	}

	// command-line helper: <--encrypt|-e|--decrypt|-d> <key> <text>
	public static void main(String[] args) {
	    // Exits with status 1 on a wrong argument count or an unknown flag. Crypto exceptions only
	    // print a stack trace, so the exit status then stays 0.
	    if (args.length != 3) {
	      System.err.println("You must pass three arguments.");
	      System.exit(1);
	    }

	    String parameter = args[0];
	    String keyString = args[1];
	    String str = args[2];
	    boolean isEncrypting = false;
	    boolean isDecrypting = false;

	    if (parameter.equals("--encrypt") || parameter.equals("-e")) {
	      isEncrypting = true;
	    }
	    if (parameter.equals("--decrypt") || parameter.equals("-d")) {
	      isDecrypting = true;
	    }

	    if (!isEncrypting && !isDecrypting) {
	      System.err.println("You passed wrong parameters.");
	      System.exit(1);
	    }

	    try {
	      if (isEncrypting) {
	        System.out.printf("%s", encrypt(str, keyString));
	      } else if (isDecrypting) {
	        System.out.printf("%s", decrypt(str, keyString));
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	}
}
