/*
 * Plain holder for a 2-byte file id plus type, room and flag codes.
 */
package com.ralvalor.SafeKey;

public class XDJA_FILE {
	public byte[] id = new byte[2];
	public int type;
	public int room;
	public int flag;
}
