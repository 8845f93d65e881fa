/*
 * Packs a short into two bytes and reads an int from four, both low byte first.
 */
package org.cocos2dx.lib;

// 网络数据类型转换，低字节在前（服务器为小端序）
public class NetDataTypeTransform {
	public byte[] ShortToByteArray(short n) {
		byte[] b = new byte[2];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) ((n >> 8) & 0xff);
		return b;
	}

	/**
	 * Reads only b[0] to b[3], so the array needs at least four bytes; 0x01 0x00 0x00 0x00 gives
	 * 1.
	 */
	public int ByteArrayToInt(byte[] b) {
		return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16)
				| ((b[3] & 0xff) << 24);
	}
}
