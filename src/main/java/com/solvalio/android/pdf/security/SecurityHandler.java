/*
 * Implements standard PDF password security. To open a document, a file key is derived from a
 * password that is checked against the O and U entries; new security builds those entries and the
 * Encrypt dictionary from passwords. Revisions 2 to 4 derive keys with MD5 and RC4 over a padded
 * Latin-1 password. Revisions 5 and 6 use a salted SHA-2 hash of a UTF-8 password, which unwraps a
 * random file key from UE or OE. Once key is set, encrypt and decrypt derive a per-object key and
 * apply RC4 or AES-CBC, while the owner flag set during authentication decides the granted
 * permissions.
 */
package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler: the passwords, permissions and keys of an encrypted document.
 * It reads revisions 2 to 4 (RC4 of 40 to 128 bits, AES-128) and 5 and 6 (AES-256), and writes
 * revisions 2, 3, 4 and 6.
 */
public class SecurityHandler {
	/**
	 * Padding added to short passwords in revisions 2 to 4; revision 2 also encrypts it to form U.
	 */
	private static final byte[] PAD = { 0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
			(byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E, (byte) 0x80, 0x2F, 0x0C,
			(byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A };
	/**
	 * Empty array, used as absent user data in hash, as the id fallback and as the result of
	 * too-short AES input.
	 */
	private static final byte[] NONE = new byte[0];
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Dictionary encrypt;
	private final int revision;
	private final int keyBytes;
	private final CryptMethod method;
	/**
	 * O and U are the password check values; id is the first file identifier, which is hashed into
	 * the keys of revisions 2 to 4.
	 */
	private final byte[] o, u, id;
	/**
	 * Permission flags as a signed 32-bit int; their four little-endian bytes enter fileKey and
	 * Perms.
	 */
	private final int p;
	private final boolean encryptMetadata;
	/**
	 * File key, set by authentication or by the creating constructor, and needed by encrypt and
	 * decrypt.
	 */
	private byte[] key;
	/**
	 * True when the owner password matched or when this object created the security;
	 * getPermissions passes it on.
	 */
	private boolean owner;

	/**
	 * Opens the security of a document with the user or the owner password (null for none).
	 */
	public SecurityHandler(Dictionary encrypt, byte[] id, String password) throws PDFException {
		PDFObject filter = encrypt.get("Filter"); //$NON-NLS-1$
		if (filter == null || !filter.isName("Standard")) //$NON-NLS-1$
			throw new PDFException("Unsupported security handler: " + filter); //$NON-NLS-1$
		this.encrypt = encrypt;
		this.id = id;
		revision = Hashes.toInt(encrypt.get("R")); //$NON-NLS-1$
		int v = Hashes.toInt(encrypt.get("V")); //$NON-NLS-1$
		o = bytes(encrypt.get("O")); //$NON-NLS-1$
		u = bytes(encrypt.get("U")); //$NON-NLS-1$
		// A missing P defaults to -4. The double is narrowed through long, so only the low 32 bits
		// remain: 4294967292 becomes -4.
		p = encrypt.get("P") == null ? -4 : (int) (long) encrypt.get("P").toDouble(); //$NON-NLS-1$ //$NON-NLS-2$
		PDFObject metadata = encrypt.get("EncryptMetadata"); //$NON-NLS-1$
		// Metadata counts as encrypted unless EncryptMetadata is the keyword false.
		encryptMetadata = metadata == null || !metadata.isKeyword("false"); //$NON-NLS-1$
		PDFObject filters = encrypt.get("CF"), stmF = encrypt.get("StmF"); //$NON-NLS-1$ //$NON-NLS-2$
		// Looks up the crypt filter named by StmF in CF. Below V 5, only its CFM decides between
		// AES-128 and RC4.
		PDFObject cf = filters instanceof Dictionary && stmF != null ? ((Dictionary) filters).get(stmF.getName()) : null;
		PDFObject cfm = cf instanceof Dictionary ? ((Dictionary) cf).get("CFM") : null; //$NON-NLS-1$
		method = v >= 5 ? CryptMethod.AES_256 : cfm != null && cfm.isName("AESV2") ? CryptMethod.AES_128 : CryptMethod.RC4; //$NON-NLS-1$
		int length = encrypt.containsKey("Length") ? Hashes.toInt(encrypt.get("Length")) : 40; //$NON-NLS-1$ //$NON-NLS-2$
		// Key size in bytes: V 5 or more gives 32, V 4 gives 16, V below 2 gives 5, and otherwise
		// Length in bits divided by 8, so Length 128 gives 16 and a missing Length gives 5.
		keyBytes = v >= 5 ? 32 : v == 4 ? 16 : v < 2 ? 5 : length / 8;
		// Must come after every field above, since authenticate reads them all; a null password is
		// tried as the empty one.
		if (!authenticate(password == null ? "" : password)) //$NON-NLS-1$
			throw new PDFException("The password is missing or wrong."); //$NON-NLS-1$
	}

	/**
	 * New security: 40 bits give RC4 of revision 2, up to 128 bits RC4 of revision 3 or, with aes,
	 * AES-128 of revision 4; more give AES-256 of revision 6.
	 */
	public SecurityHandler(String user, String ownerPassword, PDFPermissions permissions, byte[] id, int keyLength, boolean aes)
			throws PDFException {
		user = user == null ? "" : user; //$NON-NLS-1$
		// An empty or null owner password falls back to the user password.
		ownerPassword = ownerPassword == null || ownerPassword.isEmpty() ? user : ownerPassword;
		this.id = id;
		// Examples: keyLength 40 gives revision 2, 128 gives 3 (or 4 with aes), and 256 gives 6.
		revision = keyLength > 128 ? 6 : aes ? 4 : keyLength > 40 ? 3 : 2;
		method = revision == 6 ? CryptMethod.AES_256 : aes ? CryptMethod.AES_128 : CryptMethod.RC4;
		// RC4 key sizes are clamped to 5 to 16 bytes, so keyLength 56 gives 7 and 24 gives 5.
		keyBytes = revision == 6 ? 32 : revision == 4 ? 16 : Math.max(5, Math.min(16, keyLength / 8));
		p = permissions.getFlags();
		encryptMetadata = true;
		// Whoever creates the security holds the owner's rights.
		owner = true;
		encrypt = new Dictionary();
		encrypt.set("Filter", new NameObject("Standard")); //$NON-NLS-1$ //$NON-NLS-2$
		// V is 5 for revision 6, 4 for revision 4, and otherwise the revision minus one.
		encrypt.set("V", new IntegerNumber(revision == 6 ? 5 : revision == 4 ? 4 : revision - 1)); //$NON-NLS-1$
		encrypt.set("R", new IntegerNumber(revision)); //$NON-NLS-1$
		encrypt.set("Length", new IntegerNumber(keyBytes * 8)); //$NON-NLS-1$
		if (revision == 6) {
			// Revision 6 uses a random file key that is wrapped under each password below instead
			// of being derived from one.
			key = random(32);
			byte[] userSalts = random(16), ownerSalts = random(16);
			// U is the 32-byte hash over the first 8 salt bytes followed by all 16 salt bytes, 48
			// bytes in all; the last 8 salt bytes key the UE wrap.
			u = concat(hash(utf8(user), Arrays.copyOf(userSalts, 8), NONE), userSalts);
			// The owner hash mixes in the whole 48-byte U, so U must be built first.
			o = concat(hash(utf8(ownerPassword), Arrays.copyOf(ownerSalts, 8), u), ownerSalts);
			// UE is the file key encrypted with AES-CBC under the hash over the second 8 user salt
			// bytes, with a zero IV and no padding; 32 bytes fill exactly two blocks.
			encrypt.set("UE", hexString(aes(Cipher.ENCRYPT_MODE, hash(utf8(user), Arrays.copyOfRange(userSalts, 8, 16), NONE), new byte[16], key, "AES/CBC/NoPadding"))); //$NON-NLS-1$ //$NON-NLS-2$
			encrypt.set("OE", hexString(aes(Cipher.ENCRYPT_MODE, hash(utf8(ownerPassword), Arrays.copyOfRange(ownerSalts, 8, 16), u), new byte[16], key, "AES/CBC/NoPadding"))); //$NON-NLS-1$ //$NON-NLS-2$
			// Perms plaintext is P in little-endian order, four 0xFF bytes, four fixed letters and
			// four random bytes: one 16-byte block, encrypted with ECB under the file key.
			byte[] perms = concat(new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24), -1, -1, -1, -1, 'T', 'a', 'd', 'b' }, random(4));
			encrypt.set("Perms", hexString(aes(Cipher.ENCRYPT_MODE, key, null, perms, "AES/ECB/NoPadding"))); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// O comes before the key because fileKey hashes o, and U comes last because it is
			// derived from the key.
			o = ownerValue(latin1(ownerPassword), latin1(user));
			key = fileKey(pad(latin1(user)));
			u = userValue(key);
		}
		encrypt.set("O", hexString(o)); //$NON-NLS-1$
		encrypt.set("U", hexString(u)); //$NON-NLS-1$
		encrypt.set("P", new IntegerNumber(p)); //$NON-NLS-1$
		// Revisions 4 and 6 use one crypt filter, StdCF, for both streams and strings.
		if (revision >= 4) {
			Dictionary filter = new Dictionary();
			filter.set("CFM", new NameObject(revision == 6 ? "AESV3" : "AESV2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			filter.set("AuthEvent", new NameObject("DocOpen")); //$NON-NLS-1$ //$NON-NLS-2$
			// This Length is in bytes, while the Encrypt dictionary's Length above is in bits.
			filter.set("Length", new IntegerNumber(keyBytes)); //$NON-NLS-1$
			Dictionary filters = new Dictionary();
			filters.set("StdCF", filter); //$NON-NLS-1$
			encrypt.set("CF", filters); //$NON-NLS-1$
			encrypt.set("StmF", new NameObject("StdCF")); //$NON-NLS-1$ //$NON-NLS-2$
			encrypt.set("StrF", new NameObject("StdCF")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The Encrypt dictionary of this security.
	 */
	public Dictionary getEncryptDictionary() {
		return encrypt;
	}

	public CryptMethod getCryptMethod() {
		return method;
	}

	/**
	 * The key length in bits.
	 */
	public int getKeyLength() throws PDFException {
		return keyBytes * 8;
	}

	public PDFPermissions getPermissions() throws PDFException {
		return new PDFPermissions(p, owner);
	}

	/**
	 * Whether opening the document needs a password.
	 */
	public boolean hasUserPassword() throws PDFException {
		// Tries the empty string as the user password; a failure means a real password is needed.
		// Neither key nor owner changes.
		return userKey("") == null; //$NON-NLS-1$
	}

	/**
	 * Whether the document has a permissions (owner) password.
	 */
	public boolean hasOwnerPassword() throws PDFException {
		// Same test with the empty string as the owner password; key and owner stay unchanged.
		return ownerKey("") == null; //$NON-NLS-1$
	}

	/**
	 * Tries a permissions password; when it is the owner password, the owner's rights are granted.
	 */
	public boolean usePermissionsPassword(String password) throws PDFException {
		// Can only raise owner. A failed try keeps the current rights, and the key is never
		// replaced.
		byte[] k = ownerKey(password == null ? "" : password); //$NON-NLS-1$
		if (k != null)
			owner = true;
		return k != null;
	}

	/**
	 * Checks a password of the document, the owner or the user password, before its security
	 * changes.
	 */
	public void checkPassword(String password) throws PDFException {
		if (!authenticate(password == null ? "" : password)) //$NON-NLS-1$
			throw new PDFException("The password is wrong."); //$NON-NLS-1$
	}

	private boolean authenticate(String password) throws PDFException {
		// The owner password is tried first because a match grants more. Each call resets owner,
		// so a user-password match drops owner rights.
		byte[] k = ownerKey(password);
		owner = k != null;
		if (k == null)
			k = userKey(password);
		// On failure the previous key stays in place.
		if (k != null)
			key = k;
		return k != null;
	}

	/**
	 * The file key when the password is the user password, else null.
	 */
	private byte[] userKey(String password) throws PDFException {
		if (revision >= 5) {
			byte[] pw = utf8(password);
			// U holds the 32-byte hash, then the 8-byte validation salt (bytes 32 to 39), then the
			// 8-byte key salt (bytes 40 to 47).
			if (!Arrays.equals(hash(pw, Arrays.copyOfRange(u, 32, 40), NONE), Arrays.copyOf(u, 32)))
				return null;
			// The hash over the key salt unwraps UE into the 32-byte file key.
			return aes(Cipher.DECRYPT_MODE, hash(pw, Arrays.copyOfRange(u, 40, 48), NONE), new byte[16], bytes(encrypt.get("UE")), "AES/CBC/NoPadding"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Revisions 2 to 4 check a password by recomputing U from the key that the padded password
		// yields.
		return checkUser(pad(latin1(password)));
	}

	private byte[] checkUser(byte[] padded) {
		byte[] k = fileKey(padded);
		// Revision 2 compares all 32 bytes of U; later revisions compare only the 16 bytes that
		// userValue derives from the key.
		int n = revision == 2 ? 32 : 16;
		return Arrays.equals(Arrays.copyOf(userValue(k), n), Arrays.copyOf(u, n)) ? k : null;
	}

	/**
	 * The file key when the password is the owner password, else null.
	 */
	private byte[] ownerKey(String password) throws PDFException {
		if (revision >= 5) {
			// The owner hash takes the first 48 bytes of U as user data, matching how O was built.
			byte[] pw = utf8(password), u48 = Arrays.copyOf(u, 48);
			if (!Arrays.equals(hash(pw, Arrays.copyOfRange(o, 32, 40), u48), Arrays.copyOf(o, 32)))
				return null;
			return aes(Cipher.DECRYPT_MODE, hash(pw, Arrays.copyOfRange(o, 40, 48), u48), new byte[16], bytes(encrypt.get("OE")), "AES/CBC/NoPadding"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The owner password's RC4 key decrypts O back into the padded user password, which
		// checkUser then verifies.
		byte[] k = ownerRc4Key(latin1(password)), user = Arrays.copyOf(o, 32);
		// Runs the XOR-varied keys from 19 down to 0, undoing ownerValue's passes in reverse;
		// revision 2 uses only index 0.
		for (int i = revision == 2 ? 0 : 19; i >= 0; i--)
			user = rc4(xor(k, i), user);
		return checkUser(user);
	}

	/**
	 * The file key of revisions 2 to 4 from the padded user password.
	 */
	private byte[] fileKey(byte[] padded) {
		MessageDigest md5 = md5();
		md5.update(padded);
		// Only the first 32 bytes of O are hashed.
		md5.update(o, 0, 32);
		// P enters as four little-endian bytes; for example, -4 gives FC FF FF FF.
		md5.update(new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) });
		md5.update(id);
		// From revision 4 on, unencrypted metadata changes the key by appending four 0xFF bytes.
		if (revision >= 4 && !encryptMetadata)
			md5.update(new byte[] { -1, -1, -1, -1 });
		byte[] h = md5.digest();
		// Revisions 3 and 4 rehash the first keyBytes bytes 50 times; revision 2 skips the loop.
		for (int i = 0; revision >= 3 && i < 50; i++)
			h = md5().digest(Arrays.copyOf(h, keyBytes));
		return Arrays.copyOf(h, keyBytes);
	}

	/**
	 * The /U value of revisions 2 to 4 for a file key.
	 */
	private byte[] userValue(byte[] k) {
		// Revision 2: U is PAD encrypted with the file key.
		if (revision == 2)
			return rc4(k, PAD);
		MessageDigest md5 = md5();
		md5.update(PAD);
		md5.update(id);
		byte[] x = md5.digest();
		// Twenty RC4 passes, where pass i uses the key with each byte XORed by i.
		for (int i = 0; i <= 19; i++)
			x = rc4(xor(k, i), x);
		// The 16-byte result is zero-filled to 32 bytes.
		return Arrays.copyOf(x, 32);
	}

	private byte[] ownerRc4Key(byte[] password) {
		byte[] h = md5().digest(pad(password));
		for (int i = 0; revision >= 3 && i < 50; i++)
			h = md5().digest(Arrays.copyOf(h, keyBytes));
		// Revision 2 always uses a 5-byte owner key; later revisions use keyBytes.
		return Arrays.copyOf(h, revision == 2 ? 5 : keyBytes);
	}

	/**
	 * The /O value of revisions 2 to 4.
	 */
	private byte[] ownerValue(byte[] ownerPassword, byte[] user) {
		// Starts from the padded user password, so ownerKey can recover it by reversing the
		// passes.
		byte[] k = ownerRc4Key(ownerPassword), x = pad(user);
		for (int i = 0; i <= (revision == 2 ? 0 : 19); i++)
			x = rc4(xor(k, i), x);
		return x;
	}

	/**
	 * The password hash of revisions 5 and 6.
	 */
	private byte[] hash(byte[] password, byte[] salt, byte[] userData) throws PDFException {
		// The first hash is SHA-256 of password, salt and user data; revision 5 stops here.
		byte[] k = digest("SHA-256", concat(concat(password, salt), userData)); //$NON-NLS-1$
		if (revision == 5)
			return k;
		byte[] e = NONE;
		// At least 64 rounds run; after that, rounds go on while the last byte of the latest AES
		// output is above round minus 32, so at round 64 another round runs only if that byte
		// exceeds 32. e is empty at first, but it is never read before round 64.
		for (int round = 0; round < 64 || (e[e.length - 1] & 0xFF) > round - 32; round++) {
			// The block repeats password, current hash and user data 64 times, which always makes
			// its length a multiple of 16 as unpadded CBC needs.
			byte[] k1 = concat(concat(password, k), userData), block = new byte[k1.length * 64];
			for (int i = 0; i < 64; i++)
				System.arraycopy(k1, 0, block, i * k1.length, k1.length);
			// The AES key is the first 16 bytes of k and the IV the next 16.
			e = aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32), block, "AES/CBC/NoPadding"); //$NON-NLS-1$
			int sum = 0;
			// The sum of the first 16 output bytes, mod 3, picks the next digest; for example, a
			// sum of 400 gives 1 and selects SHA-384.
			for (int i = 0; i < 16; i++)
				sum += e[i] & 0xFF;
			k = digest(new String[] { "SHA-256", "SHA-384", "SHA-512" }[sum % 3], e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Cuts SHA-384 and SHA-512 results to 32 bytes.
		return Arrays.copyOf(k, 32);
	}

	private byte[] objectKey(int num, int gen) {
		// AES-256 uses the file key unchanged for every object.
		if (revision >= 5)
			return key;
		MessageDigest md5 = md5();
		md5.update(key);
		// Takes the three low bytes of the object number and the two low bytes of the generation,
		// little-endian; higher bytes are dropped.
		md5.update(new byte[] { (byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8) });
		// AES-128 mixes in four fixed bytes before hashing.
		if (method == CryptMethod.AES_128)
			md5.update(new byte[] { 0x73, 0x41, 0x6C, 0x54 });
		// Length is keyBytes plus 5, capped at 16: a 5-byte key gives 10 and a 16-byte key gives
		// 16.
		return Arrays.copyOf(md5.digest(), Math.min(keyBytes + 5, 16));
	}

	/**
	 * Encrypts a string or stream of the indirect object num, gen.
	 */
	public byte[] encrypt(byte[] data, int num, int gen) throws PDFException {
		byte[] k = objectKey(num, gen);
		if (method == CryptMethod.RC4)
			return rc4(k, data);
		// A fresh random IV is placed before the ciphertext, and decrypt reads it back from there.
		byte[] iv = random(16);
		return concat(iv, aes(Cipher.ENCRYPT_MODE, k, iv, data, "AES/CBC/PKCS5Padding")); //$NON-NLS-1$
	}

	/**
	 * Decrypts a string or stream of the indirect object num, gen.
	 */
	public byte[] decrypt(byte[] data, int num, int gen) throws PDFException {
		byte[] k = objectKey(num, gen);
		if (method == CryptMethod.RC4)
			return rc4(k, data);
		// Fewer than 32 bytes cannot hold an IV and one padded block, so the result is empty data
		// instead of an error.
		if (data.length < 32)
			return NONE;
		// Wrong keys or bad padding surface as PDFException from aes.
		return aes(Cipher.DECRYPT_MODE, k, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, data.length), "AES/CBC/PKCS5Padding"); //$NON-NLS-1$
	}

	/**
	 * Key scheduling followed by a keystream XOR, so the same call both encrypts and decrypts. The
	 * key must not be empty, since it is indexed modulo its length.
	 */
	private static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 255;
			j = (j + s[i]) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 255]);
		}
		return out;
	}

	private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data, String transformation) throws PDFException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			// A null IV is for ECB, which takes none.
			if (iv == null)
				cipher.init(mode, new SecretKeySpec(key, "AES")); //$NON-NLS-1$
			else
				cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Wraps every JCE failure, from either direction, in PDFException.
			throw new PDFException("Decryption failed: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (GeneralSecurityException e) {
			// Turned into an unchecked exception so callers need no handling.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] pad(byte[] password) {
		// Passwords longer than 32 bytes are cut to 32, and shorter ones are filled from the start
		// of PAD; a 5-byte password gets PAD's first 27 bytes.
		byte[] padded = Arrays.copyOf(password, 32);
		if (password.length < 32)
			System.arraycopy(PAD, 0, padded, password.length, 32 - password.length);
		return padded;
	}

	private static byte[] xor(byte[] key, int value) {
		// Works on a copy, so the caller's key is not changed.
		byte[] out = key.clone();
		for (int i = 0; i < out.length; i++)
			out[i] ^= value;
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static byte[] latin1(String text) {
		// Characters outside Latin-1 are replaced by the charset's substitute byte.
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] utf8(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Cuts passwords to 127 bytes, which may split a multi-byte character.
		return bytes.length > 127 ? Arrays.copyOf(bytes, 127) : bytes;
	}

	private static byte[] bytes(PDFObject string) {
		// Anything other than a string, including null, gives the empty array.
		return string instanceof StringObject ? ((StringObject) string).getBytes() : NONE;
	}

	private static StringObject hexString(byte[] bytes) {
		return new StringObject(bytes, 1);
	}
}
