/*
 * Plain holder for a one-byte id, type, length and 32-byte key buffer.
 */
package com.ralvalor.SafeKey;

public class XDJA_KEY_ATTR {
	public byte id;
	public int type;
	public int len;
	public byte[] key = new byte[32];
}
