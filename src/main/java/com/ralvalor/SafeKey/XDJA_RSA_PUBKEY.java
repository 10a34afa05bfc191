/*
 * Plain holder for a bits count and 256-byte m and 4-byte e buffers.
 */
package com.ralvalor.SafeKey;

public class XDJA_RSA_PUBKEY {
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[4];
}
