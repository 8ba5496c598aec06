/*
 * Drives a multi-reader device through one shared BluetoothComm link, with one helper object per
 * peripheral: contact and contactless CPU card slots, a magnetic stripe reader, an ID card reader,
 * a PIN pad and a fingerprint reader. Each helper's Active sends a three-byte selector, and its
 * other methods run blocking exchanges in a fixed order: clear the read buffer, write a frame,
 * read a fixed header, then read the length that header announces. The two CPU card helpers share
 * DCParser's hex-text framing and its static response fields. The ID card, PIN pad and fingerprint
 * helpers use their own binary or end-flag framing. Most methods report a rejected or short reply
 * as null, false or an empty string, and let I/O, timeout and framing problems escape as
 * exceptions.
 */
package com.ixlaza.dev;

import com.ixlaza.pub.CharConvert;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeoutException;
import java.util.zip.DataFormatException;

public class CompoundDevice {
	
	/**
	 * Card type recorded by ContactlessCpuCard.PowerOn; NotIdentify is the value after a reset or
	 * when the first reply byte is neither 'A' nor 'B'.
	 */
	public enum TypeAorB { NotIdentify, TypeA, TypeB }
	
	public ContactCpuCard cContactCpuCard          = null;
	public ContactlessCpuCard cContactlessCpuCard = null;
	public MagneticStripeCard cMSCard              = null;
	public ChinaG2IdCard cCN2IdCard                = null;
	public PinPad cPinPad                          = null;
	public FingerPrint cFingerPrint                = null;
	
	private BluetoothComm _cBtComm = null;
	
	/**
	 * All six helpers are built here around the same link, so they share one read stream; every
	 * exchange in them calls ClearReadBuff before writing its frame.
	 */
	public CompoundDevice(BluetoothComm cBtComm) 
	{
		_cBtComm = cBtComm;
		
		this.cPinPad = new PinPad(_cBtComm);
		this.cMSCard = new MagneticStripeCard(_cBtComm);
		this.cCN2IdCard = new ChinaG2IdCard(_cBtComm);
		this.cContactCpuCard = new ContactCpuCard(_cBtComm);
		this.cContactlessCpuCard = new ContactlessCpuCard(_cBtComm);
		this.cFingerPrint = new FingerPrint(_cBtComm);
		
	}

	/**
	 * Public slot identifiers accepted by ContactCpuCard.PowerOn, which maps them to the device's
	 * own slot codes (CONTACT_CpuCard 0x0C becomes 0x03). The baud and voltage codes below are
	 * passed through unchanged as the second and third request bytes.
	 */
	public static final byte CONTACT_CpuCard = 0x0C;
	public static final byte CONTACT_Sam1 = 0x0D;
	public static final byte CONTACT_Sam2 = 0x0E;
	public static final byte CONTACT_Sam3 = 0x0F;
	public static final byte CONTACT_Sam4 = 0x10;
	public static final byte CONTACT_Baud_9600 = 0x01;
	public static final byte CONTACT_Baud_14400 = 0x02;
	public static final byte CONTACT_Baud_19200 = 0x03;
	public static final byte CONTACT_Baud_38400 = 0x05;
	public static final byte CONTACT_Voltage_5_0 = 0x01;
	public static final byte CONTACT_Voltage_3_3 = 0x02;
	public static final byte CONTACT_Voltage_1_8 = 0x03;
	
	/**
	 * Hex-text framing for the card slot commands: "D&C", a four-hex-digit length, then hex
	 * characters for command or status, data and an XOR checksum. Its response fields are static,
	 * so every subclass instance reads and overwrites the same pRespData, nRespDataLen and
	 * byRespStatus on each ParseResp call, and callers copy data out before the next exchange.
	 */
	private static class DCParser
	{
		public static byte []  pRespData = new byte[5*1024];
		public static int      nRespDataLen = 0;
		public static byte     byRespStatus = 1;
		
		/**
		 * Writes the ASCII frame into pReq and returns its byte count, 3 + 4 + 2 + 2*nCmdLen + 2.
		 * The length field counts the hex characters after it: code, data and checksum. Example:
		 * code 0x31 with three data bytes gives length field 000A and a 17-byte frame. pReq must
		 * hold that many bytes.
		 */
		public static int PackReq(byte[] pReq, byte byCmdCode, byte[] pCmd, int nCmdLen)
		{
			
			String strReq  = "D&C";
			byte[] pTmp = null;
			byte   byCheckSum = 0x00;
			int    i = 0;
			int    nVal = 0;
			
			strReq = strReq.concat(String.format("%04X", ((nCmdLen * 2) + 4)));
			
			strReq = strReq.concat(String.format("%02X", byCmdCode));
			
			strReq = strReq.concat(CharConvert.Bin2Hex(pCmd, 0, nCmdLen));
			
			// Checksum is the XOR of the command code and every data byte; %02X on a byte prints
			// its unsigned value, so a negative byte still yields two digits.
			byCheckSum = byCmdCode;
			for(i = 0; i < nCmdLen; ++i)
			{
				byCheckSum ^= pCmd[i];
			}
			
			strReq = strReq.concat(String.format("%02X", byCheckSum));
			
			pTmp = strReq.getBytes();
			
			nVal = pTmp.length;
			for(i = 0; i < nVal; ++i)
			{
				pReq[i] = pTmp[i];
			}
			
			return nCmdLen * 2 + 11;
		}
		
		/**
		 * Decodes with ISO-8859-1 so each received byte becomes exactly one char and string
		 * offsets equal byte offsets. Returns the number of data bytes put in pRespData and sets
		 * byRespStatus; the status is reset to 1 first, so a thrown format error leaves a non-zero
		 * status.
		 */
		public static int ParseResp(byte [] pResp, int nRespLen) throws UnsupportedEncodingException, DataFormatException
		{
			String strResp = new String(pResp, 0, nRespLen, "ISO-8859-1");
			int   nLen   = 0;
			
			nRespDataLen  = 0;
			byRespStatus = 1;
			
			if(!strResp.startsWith("D&C"))
			  throw new DataFormatException("无效响应报文(非\"D&C\"开头)");
			
			if(nRespLen < 11) 
			  throw new DataFormatException("无效响应报文(响应长度小于最小响应报文长度)");
			
			// The length field counts status, data and checksum hex characters; the header itself
			// is 7 bytes, so a complete frame needs nLen + 7 bytes.
			nLen = Integer.parseInt(strResp.substring(3, 7), 16);
			if(nRespLen < (nLen + 7))
				throw new DataFormatException("无效响应报文(不完整报文)");
			
			byRespStatus = (byte)Integer.parseInt(strResp.substring(7, 9), 16);
			
			// Example: D&C0006, status 00, data AB, then two checksum characters gives nLen 6,
			// status 0 and (6 - 4) / 2 = 1 data byte. The last two characters, the checksum, are
			// cut off before hex decoding.
			nRespDataLen = (nLen - 4) / 2;
			if(nRespDataLen > 0)
			{
				nRespDataLen = CharConvert.Hex2Bin(pRespData, 0, strResp.substring(9, strResp.length()-2));
			}
			
			return nRespDataLen;
		}
	}
	
	/**
	 * Contact slot helper; PowerOn and ChipIO use the DCParser exchange, waiting 10 s for the
	 * 7-byte header and 2 s for the rest.
	 */
	public class ContactCpuCard extends DCParser
	{
		ContactCpuCard(BluetoothComm cDev)
		{
			super();
			this.cDev = cDev;
		}
		
		private BluetoothComm cDev = null;
		private byte    _pCmd[]   = new byte[1024];
		private byte    _pResp[]  = new byte[1024];
		
		/**
		 * Sends only the three-byte selector ending in 0x43 and reads no reply; the contactless,
		 * stripe and ID card helpers send the same selector.
		 */
		public  void   Active() throws IOException
		{
			_pCmd[0] = (byte)0x1B;
			_pCmd[1] = (byte)0x25;
			_pCmd[2] = (byte)0x43;
			cDev.Write(_pCmd, 3);
		}
		
		/**
		 * Returns the data bytes of the reply to command 0x31, or null for an unknown target code
		 * or a non-zero status.
		 */
		public byte[] PowerOn(byte byTargetCard, byte byBaud, byte byVoltage) throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			byte []pData = new byte[3];
			switch(byTargetCard)
			{
			case CONTACT_CpuCard: byTargetCard = 0x03; break;
			case CONTACT_Sam1: byTargetCard = 0x01; break;
			case CONTACT_Sam2: byTargetCard = 0x02; break;
			case CONTACT_Sam3: byTargetCard = 0x04; break;
			case CONTACT_Sam4: byTargetCard = 0x05; break;
			default: return null;
			}
			pData[0] = byTargetCard;
			pData[1] = byBaud;
			pData[2] = byVoltage;
			
			int nRet = PackReq(_pCmd, (byte)0x31, pData, pData.length);
			
			cDev.ClearReadBuff();
			cDev.Write(_pCmd, nRet);
			// The first 7 bytes are "D&C" and the hex length, which tells how many more bytes to
			// read, so the header must arrive before the body can be sized.
			nRet = cDev.ReadByLen(_pResp, 0, 7, 10000);
			
			String strLen = new String(_pResp, 3, 4);
			int nLen = Integer.parseInt(strLen, 16);
			nRet += cDev.ReadByLen(_pResp, 7, nLen, 2000);
			
			nRet = ParseResp(_pResp, nRet);
			if(this.byRespStatus != 0x00) return null;
			
			// Copied out because pRespData is static and the next exchange on any card helper
			// overwrites it.
			byte [] pRet = new byte[nRet];
			for(int i = 0; i < nRet; ++i)
			{
				pRet[i] = pRespData[i];
			}
			
			return pRet;
		}
		
		/**
		 * Sends command 0x32 with data [target, length, command bytes]. The target byte goes out
		 * as given, without PowerOn's slot mapping, and the length is cast to a byte so only its
		 * low 8 bits are sent. The request must fit _pCmd: 2*(2+unCmdLen)+11 <= 1024 limits
		 * unCmdLen to 504.
		 */
		public  byte[] ChipIO(byte byTargetCard, byte []pCmd, int unCmdLen) throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			
			byte []pData = new byte[2 + unCmdLen];
			pData[0] = byTargetCard;
			pData[1] = (byte)unCmdLen;
			int i = 0;
			for(i = 0; i < unCmdLen; ++i)
			{
				pData[i+2] = pCmd[i];
			}
			
			int nRet = PackReq(_pCmd, (byte)0x32, pData, pData.length);
			
			cDev.ClearReadBuff();
			cDev.Write(_pCmd, nRet);
			nRet = cDev.ReadByLen(_pResp, 0, 7, 10000);
			
			String strLen = new String(_pResp, 3, 4);
			int nLen = Integer.parseInt(strLen, 16);
			nRet += cDev.ReadByLen(_pResp, 7, nLen, 2000);
			
			nRet = ParseResp(_pResp, nRet);
			if(this.byRespStatus != 0x00) return null;
			
			byte [] pRet = new byte[nRet];
			for(i = 0; i < nRet; ++i)
			{
				pRet[i] = pRespData[i];
			}
			
			return pRet;
		}
	}
	
	/**
	 * emType and pATR are reset by Active and PowerOn; pUID is only overwritten for type A cards,
	 * so after a type B card it still holds the last type A value.
	 */
	public class ContactlessCpuCard extends DCParser
	{
		ContactlessCpuCard(BluetoothComm cDev)
		{
			super();
			this.cDev = cDev;
		}
		
		private BluetoothComm cDev = null;
		private byte    _pCmd[]   = new byte[1024];
		private byte    _pResp[]  = new byte[1024];
		
		public  TypeAorB       emType = TypeAorB.NotIdentify;
		public  byte []        pATR = null;
		public  byte []        pUID = new byte[4];
		
		/**
		 * Unlike the contact helper, writes the selector and then also sends command 0x40 with no
		 * data, returning true only for status 0.
		 */
		public  boolean   Active() throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			this.emType = TypeAorB.NotIdentify;
			pATR = null;
			
			_pCmd[0] = (byte)0x1B;
			_pCmd[1] = (byte)0x25;
			_pCmd[2] = (byte)0x43;
			cDev.Write(_pCmd, 3);
		
			int nRet = PackReq(_pCmd, (byte)0x40, null, 0);
			
			cDev.ClearReadBuff();
			cDev.Write(_pCmd, nRet);
			nRet = cDev.ReadByLen(_pResp, 0, 7, 10000);
			
			String strLen = new String(_pResp, 3, 4);
			int nLen = Integer.parseInt(strLen, 16);
			nRet += cDev.ReadByLen(_pResp, 7, nLen, 2000);
			
			nRet = ParseResp(_pResp, nRet);
			if(this.byRespStatus != 0x00) return false;
			
			return true;
		}
		
		/**
		 * Sends command 0x50 and sorts the card by the first data byte. Type A: bytes 1 to 4
		 * become pUID, then command 0x51 is sent and pATR takes that reply's data except its last
		 * byte. Type B: pATR is the data after the type byte, so 11 data bytes give a 10-byte
		 * pATR.
		 */
		public  boolean PowerOn() throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			this.emType = TypeAorB.NotIdentify;
			pATR = null;
			
			int nRet = PackReq(_pCmd, (byte)0x50, null, 0);
			
			cDev.ClearReadBuff();
			cDev.Write(_pCmd, nRet);
			nRet = cDev.ReadByLen(_pResp, 0, 7, 10000);
			
			String strLen = new String(_pResp, 3, 4);
			int nLen = Integer.parseInt(strLen, 16);
			nRet += cDev.ReadByLen(_pResp, 7, nLen, 2000);
			
			nRet = ParseResp(_pResp, nRet);
			if(this.byRespStatus != 0x00) return false;
			
			// First response byte tells the card type: 'A' or 'B'
			if(pRespData[0] == (byte)'A')
			{
				this.emType = TypeAorB.TypeA;
				for(int i = 0; i < 4; ++i)
				{
					this.pUID[i] = pRespData[i+1];
				}
				
				nRet = PackReq(_pCmd, (byte)0x51, null, 0);
				
				cDev.ClearReadBuff();
				cDev.Write(_pCmd, nRet);
				nRet = cDev.ReadByLen(_pResp, 0, 7, 10000);
				
				 strLen = new String(_pResp, 3, 4);
				int nLen1 = Integer.parseInt(strLen, 16);
				nRet += cDev.ReadByLen(_pResp, 7, nLen1, 2000);
				
				nRet = ParseResp(_pResp, nRet);
				if(this.byRespStatus != 0x00) return false;
				
				// Math.max keeps the array size non-negative when the reply has no data; the loop
				// then runs zero times.
				pATR = new byte[Math.max(0, nRet - 1)];
				for(int i = 0; i < (nRet - 1); ++i)
				{
					pATR[i] = pRespData[i];
				}
			}
			else if(pRespData[0] == (byte)'B')
			{
				this.emType = TypeAorB.TypeB;
				pATR = new byte[Math.max(0, nRet - 1)];
				for(int i = 0; i < (nRet - 1); ++i)
				{
					pATR[i] = pRespData[i+1];
				}
			}
			else
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Puts the fixed bytes 0x07 and '8' before the command and sends it as command 0x54; with
		 * two prefix bytes, the same 504-byte limit as the contact ChipIO applies.
		 */
		public  byte[] ChipIO(byte []pCmd, int unCmdLen) throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			byte []pData = new byte[2 + unCmdLen];
			pData[0] = 0x07;
			pData[1] = '8';
			int i = 0;
			for(i = 0; i < unCmdLen; ++i)
			{
				pData[i+2] = pCmd[i];
			}
			
			int nRet = PackReq(_pCmd, (byte)0x54, pData, pData.length);
			
			cDev.ClearReadBuff();
			cDev.Write(_pCmd, nRet);
			nRet = cDev.ReadByLen(_pResp, 0, 7, 10000);
			
			String strLen = new String(_pResp, 3, 4);
			int nLen = Integer.parseInt(strLen, 16);
			nRet += cDev.ReadByLen(_pResp, 7, nLen, 2000);
			
			nRet = ParseResp(_pResp, nRet);
			if(this.byRespStatus != 0x00) return null;
			
			byte [] pRet = new byte[nRet];
			for(i = 0; i < nRet; ++i)
			{
				pRet[i] = pRespData[i];
			}
			
			return pRet;
		}
		
	}

	/**
	 * Does not extend DCParser: it builds its one request by hand and parses the reply itself.
	 * Each track buffer holds 256 bytes, enough for the largest count two hex digits can express
	 * (255).
	 */
	public class MagneticStripeCard
	{
		private byte [] pTrack1            = null;
		private int     nTrack1Len         = 0;
		private byte [] pTrack2            = null;
		private int     nTrack2Len         = 0;
		private byte [] pTrack3            = null;
		private int     nTrack3Len         = 0;
		
		public String strTrack1            = null;
		public String strTrack2            = null;
		public String strTrack3            = null;
		
		MagneticStripeCard(BluetoothComm cDev)
		{
			this.cDev = cDev;
			pCmd = new byte[128];
			pResp = new byte[1024];
			pTrack1 = new byte[256];
			pTrack2 = new byte[256];
			pTrack3 = new byte[256];
		}
		
		private BluetoothComm cDev = null;
		private byte    []pCmd;
		private byte    []pResp;
		
		public  void   Active() throws IOException
		{
			pCmd[0] = (byte)0x1B;
			pCmd[1] = (byte)0x25;
			pCmd[2] = (byte)0x43;
			cDev.Write(pCmd, 3);
		}
		
		
		/**
		 * Returns true when the device answers status 00 with track data; each strTrack stays null
		 * for an empty track, and the nTrack lengths change only for non-empty tracks.
		 */
		public boolean ReadTrack(byte byTimeoutSec) throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			strTrack1 = null;
			strTrack2 = null;
			strTrack3 = null;
			
			// The frame follows PackReq's layout for command 0x36 with one data byte, the timeout
			// in seconds. Example: 10 s gives checksum 0x36 ^ 0x0A = 0x3C and the frame
			// D&C0006360A3C.
			byte byCheckSum = (byte)0x36;
			byCheckSum ^= byTimeoutSec;
			
			String strCmd = String.format("D&C000636%02X%02X", byTimeoutSec, byCheckSum);
			int nRet, nPos, nLen;
			int nTimeoutMs = byTimeoutSec * 1000;
			cDev.ClearReadBuff();
			cDev.Write(strCmd.getBytes(), strCmd.length());
			
			
			// The header wait uses the caller's full timeout, since the reply comes only after a
			// card is swiped; the body then gets 2 s.
			nRet = cDev.ReadByLen(pResp, 0, 7, nTimeoutMs);
			
			String strLen = new String(pResp, 3, 4);
			nLen = Integer.parseInt(strLen, 16);
			nRet += cDev.ReadByLen(pResp, 7, nLen, 2000);
			
			String strResp = new String(pResp, 0, nRet, "ISO-8859-1");
			if(!strResp.substring(7, 9).equals("00"))
				return false;
			
			// A length of 4 or less covers only status and checksum, so no track fields follow.
			if(nLen <= 4)
				return false;
			
			// After the status come three length-prefixed fields: two hex digits for the byte
			// count, then twice that many hex digits. Example: 03313233 yields track 1 = "123" and
			// moves nPos by 8.
			nPos = 9;
			nRet = Integer.parseInt(strResp.substring(nPos, nPos + 2), 16);
			nPos += 2;
			if(nRet > 0)
			{
				// Rejects a count whose hex data would run past the received text instead of
				// reading beyond it.
				if((nPos + nRet * 2) > strResp.length())
					return false;
				
				nTrack1Len = nRet;
				CharConvert.Hex2Bin(pTrack1, 0, strResp.substring(nPos, nPos + nRet * 2));
				strTrack1 = new String(pTrack1, 0, nTrack1Len, "ISO-8859-1");
				nPos += nRet * 2;
			}
			
			nRet = Integer.parseInt(strResp.substring(nPos, nPos + 2), 16);
			nPos += 2;
			if(nRet > 0)
			{
				if((nPos + nRet * 2) > strResp.length())
					return false;
				
				nTrack2Len = nRet;
				CharConvert.Hex2Bin(pTrack2, 0, strResp.substring(nPos, nPos + nRet * 2));
				strTrack2 = new String(pTrack2, 0, nTrack2Len, "ISO-8859-1");
				nPos += nRet * 2;
			}
			
			nRet = Integer.parseInt(strResp.substring(nPos, nPos + 2), 16);
			nPos += 2;
			if(nRet > 0)
			{
				if((nPos + nRet * 2) > strResp.length())
					return false;
				
				nTrack3Len = nRet;
				CharConvert.Hex2Bin(pTrack3, 0, strResp.substring(nPos, nPos + nRet * 2));
				strTrack3 = new String(pTrack3, 0, nTrack3Len, "ISO-8859-1");
				nPos += nRet * 2;
			}
			
			return true;
		}
		
	}
	
	/**
	 * Uses binary frames: preamble AA AA AA 96 69, a two-byte big-endian length, then the payload.
	 * Each request's last byte is the XOR of the length and command bytes, e.g. 0x00 ^ 0x03 ^ 0x20
	 * ^ 0x01 = 0x22 in SelectCard.
	 */
	public class ChinaG2IdCard
	{
		private BluetoothComm cDev = null;
		private byte    []pCmd;
		private byte    []pResp;
		
		ChinaG2IdCard(BluetoothComm cDev)
		{
			this.cDev = cDev;
			pCmd      = new byte[128];
			pResp     = new byte[10*1024];
		}
		
		public  void   Active() throws IOException
		{
			pCmd[0] = (byte)0x1B;
			pCmd[1] = (byte)0x25;
			pCmd[2] = (byte)0x43;
			cDev.Write(pCmd, 3);
		}
		
		public String Name     = null;
		public String Sex      = null;
		public String Nation   = null;
		public String BirthDay = null;
		public String Addr     = null;
		public String Id       = null;
		public String IssueOrgan = null;
		public String ExpiryDate = null;
		public String AppendInfo = null;
		
		public byte []      PhotoData  = new byte[1024];
		public byte []      AllData    = null;
		
		/**
		 * Reads the 7-byte header, checks the preamble, then reads the announced number of further
		 * bytes with the same timeout; returns header plus body length.
		 */
		private int ReadResp(int nTimeoutSec) throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			int nRet = cDev.ReadByLen(pResp, 0, 7, nTimeoutSec * 1000);
			
			if(pResp[0] != (byte)0xAA || pResp[1] != (byte)0xAA || pResp[2] != (byte)0xAA || pResp[3] != (byte)0x96 || pResp[4] != (byte)0x69)
				throw new DataFormatException("无效二代证响应报文(非0xAA 0xAA 0xAA 0x96 0x69开头)");
			
			// Big-endian length of the remaining response bytes
			int nRespLen = ((pResp[5] & 0xFF) << 8) | (pResp[6] & 0xFF);
			
			nRet += cDev.ReadByLen(pResp, 7, nRespLen, nTimeoutSec * 1000);
			
			return nRet;
		}
		
		/**
		 * Two-step exchange. An 11-byte reply ends it with false; a 15-byte reply whose tenth byte
		 * is 0x9F leads to the second command 0x20 0x02, which succeeds only with a 19-byte reply
		 * whose tenth byte is 0x90. Any other length or byte returns false.
		 */
		public  boolean   SelectCard() throws IOException, InterruptedException, TimeoutException, DataFormatException 
		{
			pCmd[0] = (byte)0xAA;
			pCmd[1] = (byte)0xAA;
			pCmd[2] = (byte)0xAA;
			pCmd[3] = (byte)0x96;
			pCmd[4] = (byte)0x69;
			pCmd[5] = (byte)0x00;
			pCmd[6] = (byte)0x03;
			pCmd[7] = (byte)0x20;
			pCmd[8] = (byte)0x01;
			pCmd[9] = (byte)0x22;
			
			cDev.ClearReadBuff();
			cDev.Write(pCmd, 10);
			
			int nRet = ReadResp(10);
			
		  if(nRet == 11) return false;
		  
			else if(nRet == 15 && pResp[9] == (byte)0x9F)
			{
				pCmd[0] = (byte)0xAA;
				pCmd[1] = (byte)0xAA;
				pCmd[2] = (byte)0xAA;
				pCmd[3] = (byte)0x96;
				pCmd[4] = (byte)0x69;
				pCmd[5] = (byte)0x00;
				pCmd[6] = (byte)0x03;
				pCmd[7] = (byte)0x20;
				pCmd[8] = (byte)0x02;
				pCmd[9] = (byte)0x21;
				
				cDev.ClearReadBuff();
				cDev.Write(pCmd, 10);
				
				nRet = ReadResp(10);
				
			  if(nRet == 11) return false;
			  
			  if(nRet == 19 && pResp[9] == (byte)0x90)
			  return true;
			}
			
			return false;
		}
		
		/**
		 * Sends command 0x12 0xFF and reads the reply into pResp; the reply is neither parsed nor
		 * returned.
		 */
		public void    ReadSamId() throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			pCmd[0] = (byte)0xAA;
			pCmd[1] = (byte)0xAA;
			pCmd[2] = (byte)0xAA;
			pCmd[3] = (byte)0x96;
			pCmd[4] = (byte)0x69;
			pCmd[5] = (byte)0x00;
			pCmd[6] = (byte)0x03;
			pCmd[7] = (byte)0x12;
			pCmd[8] = (byte)0xFF;
			pCmd[9] = (byte)0xEE;
			
			cDev.ClearReadBuff();
			cDev.Write(pCmd, 10);
			
			int nRet = ReadResp(10);
			
		  if(nRet == 11) return;
		}
		
		/**
		 * Accepts only a 1295-byte reply: 7 header bytes and 1288 body bytes. Text fields are
		 * UTF-16LE, two bytes per character, packed back to back from offset 14 to 270; the
		 * 1024-byte photo block follows at 270 to 1294.
		 */
		public  boolean ReadData() throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			Name     = null;
			Sex      = null;
			Nation   = null;
			BirthDay = null;
			Addr     = null;
			Id       = null;
			IssueOrgan = null;
			ExpiryDate = null;
			AppendInfo = null;
			
			pCmd[0] = (byte)0xAA;
			pCmd[1] = (byte)0xAA;
			pCmd[2] = (byte)0xAA;
			pCmd[3] = (byte)0x96;
			pCmd[4] = (byte)0x69;
			pCmd[5] = (byte)0x00;
			pCmd[6] = (byte)0x03;
			pCmd[7] = (byte)0x30;
			pCmd[8] = (byte)0x01;
			pCmd[9] = (byte)0x32;
			
			cDev.ClearReadBuff();
			cDev.Write(pCmd, 10);
			
			int nRet = ReadResp(10);
			
		  if(nRet == 11) return false;
		  if(nRet != 1295) return false;
		  
		  // Offsets chain: 14 + 30 = 44 for Sex, 44 + 2 = 46 for Nation, and so on up to
		  // AppendInfo ending at 234 + 36 = 270; trim strips surrounding characters up to U+0020.
		  Name = new String(pResp, 14, 30, "UTF-16LE").trim();
		  Sex  = new String(pResp, 44, 2, "UTF-16LE").trim();
		  Nation = new String(pResp, 46, 4, "UTF-16LE").trim();
		  BirthDay = new String(pResp, 50, 16, "UTF-16LE").trim();
		  Addr = new String(pResp, 66, 70, "UTF-16LE").trim();
		  Id   = new String(pResp, 136, 36, "UTF-16LE").trim();
		  IssueOrgan = new String(pResp, 172, 30, "UTF-16LE").trim();
		  ExpiryDate = new String(pResp, 202, 32, "UTF-16LE").trim();
		  AppendInfo = new String(pResp, 234, 36, "UTF-16LE").trim();
		  
		  // clone copies the whole 10240-byte pResp, not just the nRet bytes of this reply.
		  AllData = pResp.clone();
		  
		  for(int i = 0; i < 1024; ++i)
		  {
			  PhotoData[i] = pResp[14 + 256 + i];
		  }
		  
		  return true;
		}
	}
		
	public static final byte [] PINPAD_END_FLAG = { 0x03 };
	
	/**
	 * Reads key input as a byte stream ended by PINPAD_END_FLAG rather than sized by a length
	 * header.
	 */
	public class PinPad
	{
		PinPad(BluetoothComm cDev)
		{
			this.cDev = cDev;
			pCmd  = new byte[8];
			pResp = new byte[128];
		}
		
		private BluetoothComm cDev = null;
		private byte    []pCmd;
		private byte    []pResp;
		
		public  void   Active() throws IOException
		{
			pCmd[0] = (byte)0x1B;
			pCmd[1] = (byte)0x25;
			pCmd[2] = (byte)0x4B;
			cDev.Write(pCmd, 3);
		}
		
		/**
		 * Sends 0x1B 0x49 and waits up to nTimeoutSec seconds for the end flag. The first and last
		 * of the nRet bytes are dropped, so five bytes X 1 2 3 0x03 give "123"; two or fewer bytes
		 * give an empty string.
		 */
		public String Input(int nTimeoutSec) throws IOException, TimeoutException, InterruptedException
		{
			cDev.ClearReadBuff();
			
			pCmd[0] = (byte)0x1B;
			pCmd[1] = (byte)0x49;
			cDev.Write(pCmd, 2);
			
			
			int nRet = cDev.ReadByEndFlag(pResp, 0, PINPAD_END_FLAG, PINPAD_END_FLAG.length,  nTimeoutSec * 1000);
			
			if(nRet <= 2) return "";
			
			return new String(pResp, 1, nRet - 2, "ISO-8859-1");
		}
		
		/**
		 * Same read and trimming as Input, but it starts with the 0x1B 0x45 command.
		 */
		public String InputAgain(int nTimeoutSec) throws IOException, TimeoutException, InterruptedException
		{
			cDev.ClearReadBuff();
			
			pCmd[0] = (byte)0x1B;
			pCmd[1] = (byte)0x45;
			cDev.Write(pCmd, 2);
			
			int nRet = cDev.ReadByEndFlag(pResp, 0, PINPAD_END_FLAG, PINPAD_END_FLAG.length,  nTimeoutSec * 1000);
			
			if(nRet <= 2) return "";
			
			return new String(pResp, 1, nRet - 2, "ISO-8859-1");
		}
	}
	
	public static final byte [] FINGER_END_FLAG = { 0x03 };
	/**
	 * Request frames start with 0x02 and end with 0x03, the same byte as FINGER_END_FLAG, and
	 * replies are read up to that end byte.
	 */
	public class FingerPrint
	{
		FingerPrint(BluetoothComm cDev)
		{
			this.cDev = cDev;
		}
		
		private BluetoothComm cDev = null;
		private byte    []_pCmd    = new byte[1024];
		private byte    []_pResp   = new byte[1024];
		
		/**
		 * Sends the selector ending in 0x41; no reply is read.
		 */
		public  void   Active() throws IOException, InterruptedException, TimeoutException, DataFormatException
		{
			_pCmd[0] = (byte)0x1B;
			_pCmd[1] = (byte)0x25;
			_pCmd[2] = (byte)0x41;
			cDev.Write(_pCmd, 3);
		}
		
		/**
		 * Sends a fixed 14-byte frame and waits up to 10 s for a reply ending in the end flag; the
		 * reply is read but not examined, so Init reports nothing apart from exceptions.
		 */
		public  void   Init() throws IOException, TimeoutException, InterruptedException
		{
			_pCmd[0] = (byte)0x02;
			_pCmd[1] = (byte)0x41;
			_pCmd[2] = (byte)0x41;
			_pCmd[3] = (byte)0x4E;
			_pCmd[4] = (byte)0x46;
			_pCmd[5] = (byte)0x30;
			_pCmd[6] = (byte)0x74;
			_pCmd[7] = (byte)0x6F;
			_pCmd[8] = (byte)0x2F;
			_pCmd[9] = (byte)0x7A;
			_pCmd[10] = (byte)0x67;
			_pCmd[11] = (byte)0x3D;
			_pCmd[12] = (byte)0x3D;
			_pCmd[13] = (byte)0x03;
			
			cDev.ClearReadBuff();
			cDev.Write(_pCmd,14);
			
			int nRet = cDev.ReadByEndFlag(_pResp, 0, FINGER_END_FLAG, FINGER_END_FLAG.length,  10*1000);

			if(nRet <= 2) return;
			
		  return;
		}
		
		/**
		 * Sends a different fixed 14-byte frame and returns the reply without its first and last
		 * byte, or null when two or fewer bytes arrive.
		 */
		public byte[] Read(int nTimeoutSec) throws TimeoutException, InterruptedException, IOException
		{
			_pCmd[0] = (byte)0x02;
			_pCmd[1] = (byte)0x41;
			_pCmd[2] = (byte)0x41;
			_pCmd[3] = (byte)0x4D;
			_pCmd[4] = (byte)0x33;
			_pCmd[5] = (byte)0x62;
			_pCmd[6] = (byte)0x4E;
			_pCmd[7] = (byte)0x45;
			_pCmd[8] = (byte)0x76;
			_pCmd[9] = (byte)0x33;
			_pCmd[10] = (byte)0x67;
			_pCmd[11] = (byte)0x3D;
			_pCmd[12] = (byte)0x3D;
			_pCmd[13] = (byte)0x03;
			
			cDev.ClearReadBuff();
			cDev.Write(_pCmd,14);
			
			int nRet = cDev.ReadByEndFlag(_pResp, 0, FINGER_END_FLAG, FINGER_END_FLAG.length,  nTimeoutSec * 1000);

			if(nRet <= 2) return null;
			
		  byte []pRet = new byte[nRet - 2];
		  for(int i = 0; i < nRet - 2; ++i)
		  {
			  pRet[i] = _pResp[i+1];
		  }
		  
		  return pRet;
		}

	}
	
}
