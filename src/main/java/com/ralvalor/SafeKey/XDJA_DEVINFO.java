/*
 * Plain holder for a device type code plus 32-byte sn and label buffers.
 */
package com.ralvalor.SafeKey;

public class XDJA_DEVINFO {
	public int type;
	public byte[] sn = new byte[32];
	public byte[] label = new byte[32];
}
