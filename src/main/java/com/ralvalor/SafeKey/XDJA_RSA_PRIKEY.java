/*
 * Plain holder for a bits count and 256-, 4- and 256-byte m, e, d buffers.
 */
package com.ralvalor.SafeKey;

public class XDJA_RSA_PRIKEY {
	public int bits;
	public byte[] m = new byte[256];
	public byte[] e = new byte[4];
	public byte[] d = new byte[256];
}
