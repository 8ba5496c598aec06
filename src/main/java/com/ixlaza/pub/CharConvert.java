package com.ixlaza.pub;

/**
 * Turns bytes into hex text and back, as the reader's "D&C" frames carry their data.
 */
public class CharConvert
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Two upper-case hex digits per byte of pBin[nOffset..nOffset+nLen); a null pBin with nLen 0
	 * gives "".
	 */
	public static String Bin2Hex(byte[] pBin, int nOffset, int nLen)
	{
		StringBuilder strHex = new StringBuilder(nLen * 2);
		for (int i = nOffset; i < (nOffset + nLen); ++i)
		{
			strHex.append(HEX_DIGITS[(pBin[i] >> 4) & 0x0F]);
			strHex.append(HEX_DIGITS[pBin[i] & 0x0F]);
		}
		return strHex.toString();
	}
	
	/**
	 * Writes one byte per pair of hex digits of strHex into pBin from nOffset on and returns the
	 * count of bytes written.
	 */
	public static int Hex2Bin(byte[] pBin, int nOffset, String strHex)
	{
		int nLen = strHex.length() / 2;
		for (int i = 0; i < nLen; ++i)
		{
			pBin[nOffset + i] = (byte)Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
		}
		return nLen;
	}
}
