/*
 * Tests VHSMEX through return codes on a device that open() creates and opens before each test.
 * Tests check expected failure codes too. Calls share the out, n and handle fields, so later
 * inputs come from earlier outputs.
 */
package com.ralvalor.vhsm.ex;

import static com.ralvalor.vhsm.ex.VHSMEX.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.*;

import com.ralvalor.SafeKey.*;

public class VHSMEXTest {
	/**
	 * PUB and PRI are 2-byte ids; pins() also uses PUB as a wrong 2-byte PIN.
	 */
	static final byte[] PIN = "1234".getBytes(), PUB = { 1, 1 }, PRI = { 1, 2 }, KEY = new byte[16];
	VHSMEX x = new VHSMEX();
	byte[] out = new byte[256];
	int[] n = { 0 };
	long[] handle = { 0 };
	long h;

	@Before
	public void open() {
		ok(x.CreateDevFile(0, PUB, 2, PIN, 4, PIN, 4), x.OpenDev(0, handle));
		h = handle[0];
	}

	/**
	 * Passes only if every code is 0, compared against a zero-filled array of equal length.
	 */
	static void ok(int... codes) {
		assertArrayEquals(new int[codes.length], codes);
	}

	byte[] out() {
		return Arrays.copyOf(out, n[0]);
	}

	@Test
	public void device() {
		XDJA_DEVINFO info = new XDJA_DEVINFO();
		ok(x.GetDevInfo(h, info), x.CloseDev(h));
		assertEquals(PUB[1], info.sn[1]);
		assertEquals(XKR_NO_HANDLE, x.GetDevInfo(h, info));
	}

	@Test
	public void pins() {
		// After five wrong-PIN tries, the test expects even the right PIN to be refused as locked.
		for (int i = 0; i < 5; i++) x.VerifyPIN(h, ROLE_B, PUB, 2);
		assertEquals(XKR_KEY_LOCKED, x.VerifyPIN(h, ROLE_B, PIN, 4));
		ok(x.UnlockPIN(h, ROLE_B, PIN, 4, PIN, 4), x.VerifyPIN(h, ROLE_B, PIN, 4));
	}

	@Test
	public void files() {
		XDJA_FILE f = new XDJA_FILE();
		f.type = FILE_BINARY;
		f.flag = CRAET_IFNOTEXIST;
		ok(x.CreateFile(h, f), x.WriteCert(h, PRI, PIN, 4), x.ReadCert(h, PRI, out, n));
		assertArrayEquals(PIN, out());
		assertEquals(XKR_FILE_EXIST, x.CreateFile(h, f));
	}

	@Test
	public void ciphers() {
		byte[] enc = new byte[32];
		ok(x.ImportKey(h, 16, KEY, (byte) 7), x.SM4(h, KEY, CBC_ENCRYPT, 32, enc, (byte) 0, enc));
		assertNotEquals(enc[0], enc[16]);
		// Decrypts in place with no key but index 7, the ImportKey id; the 32 zero bytes must come
		// back.
		ok(x.SM4(h, null, CBC_DECRYPT, 32, enc, (byte) 7, enc), x.GenRandom(h, 16, out));
		assertArrayEquals(new byte[32], enc);
		// Auth must pass with the random bytes encrypted under KEY and fail with them unencrypted.
		ok(x.SM4(h, KEY, ECB_ENCRYPT, 16, out, (byte) 0, enc), x.ExternalAuth(h, (byte) 7, enc));
		assertEquals(XKR_EXAUTH_FAIL, x.ExternalAuth(h, (byte) 7, out));
	}

	@Test
	public void rsa() {
		ok(x.GenRSAKeyPair(h, 0, PUB, PRI, new XDJA_RSA_PUBKEY(), new XDJA_RSA_PRIKEY()),
				x.RSASign(h, SIGN_HASH, PRI, 0, PIN, 4, out, n), x.RSASignVerify(h, SIGN_HASH, PUB, null, 4, PIN, n[0], out));
		assertEquals(XKR_SIGN_VERIFY, x.RSASignVerify(h, SIGN_HASH, PUB, null, 3, PIN, n[0], out));
	}

	@Test
	public void sm2() {
		byte[] b = new byte[64], key = new byte[16];
		XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
		ok(x.GenSM2KeyPair(h, PUB, PRI, pub, new XDJA_SM2_PRIKEY()), x.SM2Encrypt(h, null, pub, PIN, 4, out, n),
				x.SM2Decrypt(h, PRI, out, n[0], out, n));
		assertArrayEquals(PIN, out());
		ok(x.SM2Sign(h, PRI, null, 0, PIN, 4, out, n), x.SM2SignVerify(h, null, 0, pub, PIN, 4, out()));
		assertEquals(XKR_SIGN_VERIFY, x.SM2SignVerify(h, PUB, 2, pub, PIN, 4, out()));
		// A second handle acts as the peer; each side computes from the other's init output, and
		// both 16-byte results must match.
		ok(x.SM2KeyGenInit(h, null, out, n), x.OpenDev(0, handle), x.SM2KeyGenInit(handle[0], null, b, n),
				x.SM2KeyGenCompute(h, b, PRI, null, 0, key, n, (byte) 0, (byte) 0),
				x.SM2KeyGenCompute(handle[0], out, PRI, null, 0, b, n, (byte) 1, (byte) 0));
		assertArrayEquals(key, Arrays.copyOf(b, 16));
	}
}
