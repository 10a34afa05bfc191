package com.ralvalor.vhsm.ex;

import static com.ralvalor.vhsm.ex.VHSMEX.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

import com.ralvalor.SafeKey.*;

public class VHSMEXTest {
	static final byte[] SN = "SN-0001".getBytes(), ADMIN = "admin1".getBytes(), USER = "user12".getBytes(), PUB = { 1, 1 },
			PRI = { 1, 2 }, KEY = "0123456789abcdef".getBytes();
	final VHSMEX x = new VHSMEX();
	final byte[] out = new byte[256];
	final int[] n = new int[1];

	long open() {
		long[] h = new long[1];
		ok(x.CreateDevFile(0, SN, 7, ADMIN, 6, USER, 6));
		ok(x.OpenDev(0, h));
		return h[0];
	}

	static void ok(int code) {
		assertEquals(XKR_OK, code);
	}

	byte[] out() {
		return Arrays.copyOf(out, n[0]);
	}

	@Test
	public void setsUpAndOpensTheDevice() {
		assertEquals(XKR_INVALID_PARA, x.CreateDevFile(0, SN, 7, ADMIN, 6, USER, 2));
		long h = open();
		XDJA_DEVINFO info = new XDJA_DEVINFO();
		ok(x.InitModule(USER, 6, null, 0, null, 0));
		ok(x.EnumDev(CT_ALL, n));
		assertEquals(1, n[0]);
		ok(x.GetDevInfo(h, info));
		assertEquals("SN-0001 user12", new String(info.sn).trim() + " " + new String(info.label).trim());
		ok(x.CloseDev(h));
		assertEquals(XKR_NO_HANDLE, x.GetDevInfo(h, info));
	}

	@Test
	public void verifiesAndManagesPins() {
		long h = open();
		assertEquals(XKR_PASSWORD, x.ChangePIN(h, ROLE_B, ADMIN, 6, ADMIN, 6));
		assertEquals(4, x.GetPinTryCount(h, ROLE_B));
		ok(x.VerifyPIN(h, ROLE_B, USER, 6));
		for (int i = 1; i < 5; i++)
			assertEquals(XKR_PASSWORD, x.VerifyPIN(h, ROLE_B, ADMIN, 6));
		assertEquals(XKR_KEY_LOCKED, x.VerifyPIN(h, ROLE_B, ADMIN, 6));
		assertEquals(XKR_KEY_LOCKED, x.VerifyPIN(h, ROLE_B, USER, 6));
		ok(x.UnlockPIN(h, ROLE_B, SN, 7, ADMIN, 6));
		assertEquals(5, x.GetPinTryCount(h, ROLE_B));
		ok(x.VerifyPIN(h, ROLE_B, SN, 7));
	}

	@Test
	public void keepsFilesAndCertificates() {
		long h = open();
		XDJA_FILE f = new XDJA_FILE(), info = new XDJA_FILE();
		f.id = PUB;
		f.type = FILE_BINARY;
		f.room = 16;
		f.flag = CRAET_IFNOTEXIST;
		ok(x.CreateFile(h, f));
		assertEquals(XKR_FILE_EXIST, x.CreateFile(h, f));
		ok(x.SelectFile(h, PUB));
		ok(x.GetFileInfo(h, PUB, info));
		assertEquals("[1, 1]1,16", Arrays.toString(info.id) + info.type + "," + info.room);
		ok(x.WriteFile(h, PUB, 9, 7, SN));
		ok(x.ReadFile(h, PUB, 9, 7, out));
		assertEquals("SN-0001", new String(out, 0, 7));
		assertEquals(XKR_NO_FILE_SPACE, x.WriteFile(h, PUB, 10, 7, SN));
		ok(x.DeleteFile(h, PUB));
		assertEquals(XKR_FILE_NOT_EXIST, x.SelectFile(h, PUB));
		ok(x.WriteCert(h, PRI, SN, 7));
		ok(x.ReadCert(h, PRI, out, n));
		assertArrayEquals(SN, out());
	}

	@Test
	public void ciphersAndHashes() {
		long h = open();
		byte[] data = new byte[32], enc = new byte[32], dec = new byte[32];
		ok(x.SM3(h, "abc".getBytes(), 3, out));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", HexFormat.of().formatHex(out, 0, 32));
		XDJA_KEY_ATTR attr = new XDJA_KEY_ATTR();
		attr.id = 7;
		attr.type = KEY_SM4_EAUTH;
		attr.len = 16;
		ok(x.CreateKey(h, attr));
		ok(x.ImportKey(h, 16, KEY, (byte) 7));
		for (int mode : new int[] { CBC_MODE, ECB_MODE }) {
			ok(x.SM4(h, KEY, mode | OP_ENCRYPT, 32, data, (byte) 0, enc));
			assertFalse(Arrays.equals(data, enc));
			assertEquals(mode == ECB_MODE, Arrays.equals(Arrays.copyOf(enc, 16), Arrays.copyOfRange(enc, 16, 32)));
			ok(x.SM4(h, null, mode | OP_DECRYPT, 32, enc, (byte) 7, dec));
			assertArrayEquals(data, dec);
		}
		ok(x.SM1KEY(h, null, null, 7, OP_ENCRYPT, data, dec));
		ok(x.SM4KEY(h, KEY, null, ECB_MODE, OP_ENCRYPT, data, out));
		assertArrayEquals(enc, dec);
		assertArrayEquals(enc, Arrays.copyOf(out, 32));
		assertEquals(XKR_DATAIN_SIZE, x.SM4(h, KEY, ECB_ENCRYPT, 20, data, (byte) 0, enc));
		ok(x.AESKEY(h, null, 0, KEY, 16, OP_ENCRYPT, data, enc));
		ok(x.AESKEY(h, KEY, 16, null, 0, OP_DECRYPT, enc, dec));
		assertArrayEquals(data, dec);
		ok(x.GenRandom(h, 16, dec));
		ok(x.SM4(h, KEY, ECB_ENCRYPT, 16, dec, (byte) 0, enc));
		ok(x.ExternalAuth(h, (byte) 7, enc));
		assertEquals(XKR_EXAUTH_FAIL, x.ExternalAuth(h, (byte) 7, dec));
		ok(x.DeleteKey(h, (byte) 7));
		assertEquals(XKR_KEY_NOT_EXIST, x.SM4(h, null, ECB_DECRYPT, 32, enc, (byte) 7, dec));
	}

	@Test
	public void rsaKeys() {
		long h = open();
		XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY(), read = new XDJA_RSA_PUBKEY();
		XDJA_RSA_PRIKEY pri = new XDJA_RSA_PRIKEY();
		assertEquals(XKR_KEYFILE_NOT_EXIST, x.ReadRsaPubKey(h, PUB, read));
		ok(x.GenRSAKeyPair(h, 0, PUB, PRI, pub, pri));
		ok(x.ReadRsaPubKey(h, PUB, read));
		assertEquals(1024, read.bits);
		assertArrayEquals(pub.m, read.m);
		assertArrayEquals(pub.e, read.e);
		ok(x.RSAPubKeyCalc(h, null, pub, SN, OP_ENCRYPT, out, n));
		ok(x.RSAPriKeyCalc(h, PRI, out(), OP_DECRYPT, out, n));
		assertArrayEquals(SN, out());
		ok(x.WriteRsaPriKey(h, SN, pri));
		ok(x.RSASign(h, SIGN_HASH, SN, 0, SN, 7, out, n));
		ok(x.RSASignVerify(h, SIGN_HASH, PUB, null, 7, SN, n[0], out));
		assertEquals(XKR_SIGN_VERIFY, x.RSASignVerify(h, SIGN_HASH, PUB, null, 6, SN, n[0], out));
	}
}
