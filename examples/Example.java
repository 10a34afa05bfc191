/*
 * Runs one SM2 signing round on a new device, then prints each step's return code and the
 * signature in hex.
 */
import java.util.*;

import com.ralvalor.SafeKey.*;
import com.ralvalor.vhsm.ex.VHSMEX;

/** Signs a text with SM2. */
public class Example {
	public static void main(String[] args) {
		VHSMEX x = new VHSMEX();
		byte[] text = (args.length > 0 ? args[0] : "hello").getBytes(), pin = "1234".getBytes(), id = { 0, 1 },
				sig = new byte[128];
		long[] h = { 0 };
		int[] n = { 0 };
		XDJA_SM2_PUBKEY key = new XDJA_SM2_PUBKEY();
		// Array initializers run left to right, so OpenDev fills h[0] before later calls read it,
		// and SM2Sign sets n[0] before the verify copy.
		int[] codes = { x.CreateDevFile(0, id, 2, pin, 4, pin, 4), x.OpenDev(0, h), x.VerifyPIN(h[0], VHSMEX.ROLE_B, pin, 4),
				x.GenSM2KeyPair(h[0], null, id, key, new XDJA_SM2_PRIKEY()), x.SM2Sign(h[0], id, null, 0, text, text.length, sig, n),
				x.SM2SignVerify(h[0], null, 0, key, text, text.length, Arrays.copyOf(sig, n[0])) };
		System.out.println("XKR codes: " + Arrays.toString(codes));
		System.out.println("signature: " + HexFormat.of().formatHex(sig, 0, n[0]));
	}
}
