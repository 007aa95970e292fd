/*
 * Checks GreeConsumerProtect's string encryption: encrypt gives a fixed Base64 result for a known
 * text and key, decrypt reverses it, and main does the same when given -e or --decrypt with a key
 * and a text. run() swaps System.out to capture what main prints, and its finally block restores
 * the stream even if main throws.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GreeConsumerProtectTest {

	@Test
	public void encryptThenDecryptGivesTheTextBackAlsoFromTheCommandLine() throws Exception {
		String secret = GreeConsumerProtect.encrypt("hello", "12345678");
		// The fixed expected value shows that encrypting this text with this key gives the same
		// result every time.
		assertEquals("V7zJsvU9YsM=", secret);
		assertEquals("hello", GreeConsumerProtect.decrypt(secret, "12345678"));
		assertEquals(secret, run("-e", "12345678", "hello"));
		assertEquals("hello", run("--decrypt", "12345678", secret));
	}

	@Test
	public void aWrongKeyFails() throws Exception {
		String secret = GreeConsumerProtect.encrypt("hello", "12345678");
		// A wrong key of the right length fails on padding, while a four-character key is refused
		// as a key before any decrypting.
		assertThrows(BadPaddingException.class, () -> GreeConsumerProtect.decrypt(secret, "87654321"));
		assertThrows(InvalidKeyException.class, () -> GreeConsumerProtect.decrypt(secret, "1234"));
	}

	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			GreeConsumerProtect.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}
