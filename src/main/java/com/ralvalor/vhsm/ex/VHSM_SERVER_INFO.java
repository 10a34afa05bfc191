/*
 * Server address, port and type fields, passed to VHSMEX.GetServerInfo.
 */
package com.ralvalor.vhsm.ex;

public class VHSM_SERVER_INFO {
	public int addrType;
	public byte[] ip = new byte[16];
	public byte[] dn = new byte[256];
	public int port;
	public int serverType;
}
