/*
 * Plain holder for the 32-byte d value of an SM2 key pair.
 */
package com.ralvalor.SafeKey;

public class XDJA_SM2_PRIKEY {
	public byte[] d = new byte[32];
}
