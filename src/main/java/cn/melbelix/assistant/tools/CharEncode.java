/*
 * Converts a serial string in any radix to hex; a bad digit throws NumberFormatException.
 */
package cn.melbelix.assistant.tools;

public class CharEncode {

	/**
	 * sn 按 radix 进制读出，写成至少四位的大写十六进制："00ZZ"（36进制）得 "050F"。
	 */
	public String toVocloudSn(String sn, int radix) {
		return String.format("%04X", Integer.parseInt(sn, radix));
	}
}
