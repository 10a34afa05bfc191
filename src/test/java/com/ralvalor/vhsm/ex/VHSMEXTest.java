package com.ralvalor.vhsm.ex;

import static com.ralvalor.vhsm.ex.VHSMEX.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.ralvalor.SafeKey.*;

public class VHSMEXTest {
	static final byte[] SN = "SN-0001".getBytes(), ADMIN = "admin1".getBytes(), USER = "user12".getBytes();
	final VHSMEX x = new VHSMEX();

	long open() {
		assertEquals(XKR_OK, x.CreateDevFile(0, SN, SN.length, ADMIN, ADMIN.length, USER, USER.length));
		long[] h = new long[1];
		assertEquals(XKR_OK, x.OpenDev(0, h));
		return h[0];
	}

	@Test
	public void setsUpAndOpensTheDevice() {
		assertEquals(XKR_INVALID_PARA, x.CreateDevFile(0, SN, SN.length, ADMIN, ADMIN.length, "12".getBytes(), 2));
		long h = open();
		byte[] label = "my vhsm".getBytes();
		assertEquals(XKR_OK, x.InitModule(label, label.length, null, 0, null, 0));
		int[] count = new int[1];
		assertEquals(XKR_OK, x.EnumDev(CT_ALL, count));
		assertEquals(1, count[0]);
		XDJA_DEVINFO info = new XDJA_DEVINFO();
		assertEquals(XKR_OK, x.GetDevInfo(h, info));
		assertArrayEquals(SN, Arrays.copyOf(info.sn, SN.length));
		assertArrayEquals(label, Arrays.copyOf(info.label, label.length));
		assertEquals(XKR_OK, x.CloseDev(h));
		assertEquals(XKR_NO_HANDLE, x.GetDevInfo(h, info));
	}

	@Test
	public void verifiesAndManagesPins() {
		long h = open();
		byte[] bad = "wrong1".getBytes();
		assertEquals(XKR_OK, x.VerifyPIN(h, ROLE_B, USER, USER.length));
		assertEquals(XKR_NO_ROLE, x.VerifyPIN(h, ROLE_C, USER, USER.length));
		assertEquals(XKR_PASSWORD, x.ChangePIN(h, ROLE_B, bad, bad.length, bad, bad.length));
		assertEquals(4, x.GetPinTryCount(h, ROLE_B));
		assertEquals(XKR_OK, x.VerifyPIN(h, ROLE_B, USER, USER.length));
		for (int i = 0; i < 4; i++)
			assertEquals(XKR_PASSWORD, x.VerifyPIN(h, ROLE_B, bad, bad.length));
		assertEquals(XKR_KEY_LOCKED, x.VerifyPIN(h, ROLE_B, bad, bad.length));
		assertEquals(XKR_KEY_LOCKED, x.VerifyPIN(h, ROLE_B, USER, USER.length));
		assertEquals(XKR_OK, x.UnlockPIN(h, ROLE_B, bad, bad.length, ADMIN, ADMIN.length));
		assertEquals(5, x.GetPinTryCount(h, ROLE_B));
		assertEquals(XKR_OK, x.VerifyPIN(h, ROLE_B, bad, bad.length));
		assertEquals(XKR_INVALID_PARA, x.CoVerifyPIN(h, ROLE_B, new byte[9], 9, null, 0, bad, bad.length));
	}

	@Test
	public void keepsFilesAndCertificates() {
		long h = open();
		XDJA_FILE f = new XDJA_FILE(), info = new XDJA_FILE();
		f.id = new byte[] { 0x10, 0x01 };
		f.type = FILE_BINARY;
		f.room = 16;
		f.flag = CRAET_IFNOTEXIST;
		assertEquals(XKR_OK, x.CreateFile(h, f));
		assertEquals(XKR_FILE_EXIST, x.CreateFile(h, f));
		assertEquals(XKR_OK, x.SelectFile(h, f.id));
		assertEquals(XKR_OK, x.GetFileInfo(h, f.id, info));
		assertArrayEquals(f.id, info.id);
		assertEquals(FILE_BINARY, info.type);
		assertEquals(16, info.room);
		byte[] data = "data".getBytes(), back = new byte[4];
		assertEquals(XKR_OK, x.WriteFile(h, f.id, 10, 4, data));
		assertEquals(XKR_OK, x.ReadFile(h, f.id, 10, 4, back));
		assertArrayEquals(data, back);
		assertEquals(XKR_NO_FILE_SPACE, x.WriteFile(h, f.id, 14, 4, data));
		assertEquals(XKR_OK, x.DeleteFile(h, f.id));
		assertEquals(XKR_FILE_NOT_EXIST, x.SelectFile(h, f.id));
		f.type = FILE_PRIVATE;
		assertEquals(XKR_OK, x.CreateFile(h, f));
		assertEquals(XKR_NO_POWER, x.ReadFile(h, f.id, 0, 4, back));
		byte[] cert = "certificate".getBytes(), got = new byte[64];
		int[] n = new int[1];
		assertEquals(XKR_OK, x.WriteCert(h, data, cert, cert.length));
		assertEquals(XKR_OK, x.ReadCert(h, data, got, n));
		assertArrayEquals(cert, Arrays.copyOf(got, n[0]));
	}
}
