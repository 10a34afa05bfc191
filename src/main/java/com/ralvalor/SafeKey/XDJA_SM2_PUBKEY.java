/*
 * Plain holder for the 32-byte x and y values of an SM2 public key.
 */
package com.ralvalor.SafeKey;

public class XDJA_SM2_PUBKEY {
	public byte[] x = new byte[32];
	public byte[] y = new byte[32];
}
