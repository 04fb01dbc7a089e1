import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backup's keybag (Manifest.plist BackupKeyBag): a list of 4-byte tags, each with a 4-byte
 * big-endian length and a value. The head holds VERS, TYPE, UUID, HMCK, WRAP, SALT, ITER, DPWT,
 * DPIC and DPSL; then each class key: UUID, CLAS, WRAP, KTYP, WPKY. The password unlocks the class
 * keys (PBKDF2, then AES key unwrap); a class key unwraps a file's key; files are AES-256-CBC with a
 * zero IV and PKCS#7 padding.
 */
public class Keybag {
	public static class KeywrapException extends Exception {
		public KeywrapException(String message) {
			super(message);
		}
	}

	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	private final HashMap<String, byte[]> head = new HashMap<String, byte[]>();
	private final HashMap<Integer, HashMap<String, byte[]>> classes = new HashMap<Integer, HashMap<String, byte[]>>();
	private final HashMap<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>();

	/** Parses the keybag's bytes; unlock() then opens it. */
	public Keybag(byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data);
		HashMap<String, byte[]> current = head;
		while (b.remaining() >= 8) {
			byte[] tagBytes = new byte[4];
			b.get(tagBytes);
			String tag = new String(tagBytes, StandardCharsets.US_ASCII);
			byte[] value = new byte[b.getInt()];
			b.get(value);
			if (tag.equals("UUID") && head.containsKey("UUID")) {
				current = new HashMap<String, byte[]>();
			}
			current.put(tag, value);
			if (tag.equals("CLAS"))
				classes.put(ByteBuffer.wrap(value).getInt(), current);
		}
	}

	/** The password's key: PBKDF2-HMAC-SHA256 over DPSL/DPIC when present, then PBKDF2-HMAC-SHA1. */
	byte[] passcodeKey(String password) throws GeneralSecurityException {
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		if (head.containsKey("DPSL"))
			pw = pbkdf2("HmacSHA256", pw, head.get("DPSL"), ByteBuffer.wrap(head.get("DPIC")).getInt(), 32);
		return pbkdf2("HmacSHA1", pw, head.get("SALT"), ByteBuffer.wrap(head.get("ITER")).getInt(), 32);
	}

	/** Unwraps every password-protected class key; a wrong password throws. */
	public void unlock(String password) throws InvalidPasswordException {
		byte[] passcodeKey;
		try {
			passcodeKey = passcodeKey(password);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		for (HashMap<String, byte[]> c : classes.values()) {
			byte[] wrap = c.get("WRAP");
			if (wrap == null || (ByteBuffer.wrap(wrap).getInt() & 2) == 0 || c.get("WPKY") == null)
				continue;
			try {
				classKeys.put(ByteBuffer.wrap(c.get("CLAS")).getInt(), aesUnwrap(passcodeKey, c.get("WPKY")));
			} catch (GeneralSecurityException e) {
				throw new InvalidPasswordException("The password does not unlock this backup");
			}
		}
	}

	/** A file key (40 bytes wrapped) unwrapped with the class key. */
	public byte[] unwrapKeyForClass(short protectionClass, byte[] wrappedKey) throws IOException {
		byte[] classKey = classKeys.get((int) protectionClass);
		if (classKey == null)
			throw new IOException("No key for protection class " + protectionClass);
		try {
			return aesUnwrap(classKey, wrappedKey);
		} catch (GeneralSecurityException e) {
			throw new IOException("The key does not belong to this keybag", e);
		}
	}

	/** A file key wrapped with the class key. */
	public byte[] wrapKeyForClass(int protectionClass, byte[] key) throws IOException {
		byte[] classKey = classKeys.get(protectionClass);
		if (classKey == null)
			throw new IOException("No key for protection class " + protectionClass);
		try {
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.WRAP_MODE, new SecretKeySpec(classKey, "AES"));
			return c.wrap(new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public boolean hasClassKey(int protectionClass) {
		return classKeys.containsKey(protectionClass);
	}

	static byte[] aesUnwrap(byte[] kek, byte[] wrapped) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
		Key k = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
		return k.getEncoded();
	}

	static byte[] pbkdf2(String hmac, byte[] password, byte[] salt, int iterations, int length)
			throws GeneralSecurityException {
		Mac mac = Mac.getInstance(hmac);
		mac.init(new SecretKeySpec(password, hmac));
		byte[] out = new byte[length];
		int done = 0;
		for (int block = 1; done < length; block++) {
			mac.update(salt);
			byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array());
			byte[] t = u.clone();
			for (int i = 1; i < iterations; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++)
					t[j] ^= u[j];
			}
			int n = Math.min(t.length, length - done);
			System.arraycopy(t, 0, out, done, n);
			done += n;
		}
		return out;
	}

	/** Whether this Java can use 256-bit AES keys without extra policy settings. */
	public static boolean canCheckCryptoKeysWithoutSettings() throws GeneralSecurityException {
		return Cipher.getMaxAllowedKeyLength("AES") >= 256;
	}

	/** AES-256-CBC, zero IV, PKCS#7 padding, from stream to stream; a wrong key gives BadPaddingException. */
	static void aes(int mode, byte[] key, InputStream in, OutputStream out) throws IOException, BadPaddingException {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				byte[] part = c.update(buf, 0, n);
				if (part != null)
					out.write(part);
			}
			out.write(c.doFinal());
		} catch (BadPaddingException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static void aes(int mode, byte[] key, File in, File out) throws IOException, BadPaddingException {
		try (InputStream i = new BufferedInputStream(new FileInputStream(in));
				OutputStream o = new BufferedOutputStream(new FileOutputStream(out))) {
			aes(mode, key, i, o);
		}
	}

	public static void AESDecrypt(byte[] key, File in, File out) throws IOException {
		try {
			aes(Cipher.DECRYPT_MODE, key, in, out);
		} catch (BadPaddingException e) {
			throw new IOException("Decryption failed: " + in, e);
		}
	}

	public static void AESEncrypt(byte[] key, File in, File out) throws IOException {
		try {
			aes(Cipher.ENCRYPT_MODE, key, in, out);
		} catch (BadPaddingException e) {
			throw new IOException(e);
		}
	}

	/** The keybag's UUID, which names the password generation it was made with. */
	public byte[] getUUID() {
		byte[] uuid = head.get("UUID");
		return uuid == null ? null : Arrays.copyOf(uuid, uuid.length);
	}
}
