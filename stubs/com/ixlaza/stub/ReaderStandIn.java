/*
 * Stand-in for the Bluetooth compound reader, which is a device and is not rebuilt here. It sits
 * at the far end of the RFCOMM socket that Robolectric's ShadowBluetoothDevice hands out, reads
 * what the library writes and answers on a thread of its own, as the reader's firmware would,
 * from what its caller has put in it: cards, tracks, the ID card, keys and a fingerprint.
 * SwitchOff ends that thread, which the library sees as a lost link.
 */
package com.ixlaza.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ixlaza.dev.BluetoothComm;
import com.ixlaza.dev.CompoundDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class ReaderStandIn extends Thread
{
	/** Reader codes of the slots whose library constants run from 0x0C (CPU card) to 0x10 (SAM4). */
	private static final byte[] SLOT_CODES = { 0x03, 0x01, 0x02, 0x04, 0x05 };
	/** ID card text fields as ReadData lays them out, in bytes of UTF-16LE. */
	private static final int[] ID_FIELD_BYTES = { 30, 2, 4, 16, 70, 36, 30, 32, 36 };
	/** The fingerprint module's read frame as the library sends it; any other frame is Init. */
	private static final byte[] FINGER_READ = { 0x02, 0x41, 0x41, 0x4D, 0x33, 0x62, 0x4E, 0x45, 0x76, 0x33, 0x67, 0x3D, 0x3D, 0x03 };
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	
	/** ATR of the contact card or SAM in each slot, by the reader's slot code. */
	private final Map<Integer, byte[]> mapContactAtr = new HashMap<>();
	/** Answers of the cards, by APDU in hex. */
	public final Map<String, byte[]> mapApdu = new HashMap<>();
	/** The contactless card in the field: type A when it has a UID, else type B; none when pContactlessAtr is null. */
	public byte[] pTypeAUid = null;
	public byte[] pContactlessAtr = null;
	/** The magnetic stripe card swiped, track by track; a null track is empty, no track at all means no swipe. */
	public byte[][] pTracks = new byte[3][];
	/** The ID card on the reader: its nine text fields and 1024 bytes of photo; none when strIdFields is null. */
	public String[] strIdFields = null;
	public byte[] pPhoto = new byte[1024];
	private final byte[] pSamId = new byte[16];
	public String strKeys = "";
	public byte[] pFingerTemplate = new byte[0];
	/** When set, the next request is answered with these bytes as they are, as a garbled line would. */
	public volatile byte[] pRawAnswer = null;
	
	private final DataInputStream streamIn;
	private final OutputStream streamOut;
	
	public ReaderStandIn(BluetoothDevice cDev) throws IOException
	{
		BluetoothSocket cSocket = cDev.createRfcommSocketToServiceRecord(BluetoothComm.SerialPortServiceClass_UUID);
		streamIn = new DataInputStream(shadowOf(cSocket).getOutputStreamSink());
		streamOut = shadowOf(cSocket).getInputStreamFeeder();
		setDaemon(true);
	}
	
	/** Puts a card in a slot, given as the library's constant or the reader's code. */
	public void InsertContactCard(byte bySlot, byte[] pATR)
	{
		mapContactAtr.put(Slot(bySlot), pATR);
	}
	
	/** Ends the reader's thread; once it has answered anything, the library's read then fails. */
	public void SwitchOff() throws InterruptedException
	{
		interrupt();
		join();
	}
	
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				// Polls as a UART would: the library's writes don't wake a waiting pipe reader
				while (0 == streamIn.available())
				{
					Thread.sleep(5);
				}
				byte[] pAnswer = Answer();
				if (null != pAnswer)
				{
					streamOut.write(null != pRawAnswer ? pRawAnswer : pAnswer);
					streamOut.flush();
					pRawAnswer = null;
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			// Switched off
		}
	}
	
	private static int Slot(byte bySlot)
	{
		return (bySlot >= CompoundDevice.CONTACT_CpuCard) ? SLOT_CODES[bySlot - CompoundDevice.CONTACT_CpuCard] : bySlot;
	}
	
	private byte[] Read(int nLen) throws IOException
	{
		byte[] pBuff = new byte[nLen];
		streamIn.readFully(pBuff);
		return pBuff;
	}
	
	/** Reads one request and gives its answer, or null where the reader answers nothing. */
	private byte[] Answer() throws IOException
	{
		int nFirst = streamIn.readUnsignedByte();
		if (0x1B == nFirst)
		{
			if (0x25 == streamIn.readUnsignedByte())
			{
				// 1B 25 xx switches the module and has no answer
				streamIn.readUnsignedByte();
				return null;
			}
			// 1B 49 and 1B 45 ask for a PIN
			return Frame(strKeys.getBytes(StandardCharsets.ISO_8859_1));
		}
		if ('D' == nFirst)
		{
			String strHead = new String(Read(6), StandardCharsets.ISO_8859_1);
			String strBody = new String(Read(Integer.parseInt(strHead.substring(2), 16)), StandardCharsets.ISO_8859_1);
			return AnswerDC(Integer.parseInt(strBody.substring(0, 2), 16), HEX.parseHex(strBody, 2, strBody.length() - 2));
		}
		if (0xAA == nFirst)
		{
			byte[] pHead = Read(6);
			byte[] pBody = Read(((pHead[4] & 0xFF) << 8) | (pHead[5] & 0xFF));
			return AnswerId(pBody[0], pBody[1]);
		}
		ByteArrayOutputStream cFrame = new ByteArrayOutputStream();
		cFrame.write(nFirst);
		while (nFirst != 0x03)
		{
			nFirst = streamIn.readUnsignedByte();
			cFrame.write(nFirst);
		}
		return Frame(Arrays.equals(FINGER_READ, cFrame.toByteArray()) ? pFingerTemplate : new byte[0]);
	}
	
	/** 02, the data, 03: how the PIN pad and the fingerprint module answer. */
	private static byte[] Frame(byte[] pData)
	{
		ByteArrayOutputStream cOut = new ByteArrayOutputStream();
		cOut.write(0x02);
		cOut.writeBytes(pData);
		cOut.write(0x03);
		return cOut.toByteArray();
	}
	
	private byte[] AnswerDC(int nCmd, byte[] pData)
	{
		byte[] pAnswer = null;
		switch (nCmd)
		{
		case 0x31: pAnswer = mapContactAtr.get(Slot(pData[0])); break;
		case 0x32: pAnswer = mapContactAtr.containsKey(Slot(pData[0])) ? mapApdu.get(HEX.formatHex(pData, 2, pData.length)) : null; break;
		case 0x40: pAnswer = (null != pContactlessAtr) ? new byte[0] : null; break;
		case 0x50: pAnswer = (null == pContactlessAtr) ? null : (null != pTypeAUid) ? Concat(new byte[] { 'A' }, pTypeAUid) : Concat(new byte[] { 'B' }, pContactlessAtr); break;
		// The type A ATR comes with a check byte after it, which PowerOn leaves off
		case 0x51: pAnswer = (null == pTypeAUid) ? null : Concat(pContactlessAtr, new byte[] { CheckSum(pContactlessAtr, 0) }); break;
		case 0x54: pAnswer = (null != pContactlessAtr) ? mapApdu.get(HEX.formatHex(pData, 2, pData.length)) : null; break;
		case 0x36: pAnswer = Tracks(); break;
		}
		byte[] pBody = (null == pAnswer) ? new byte[] { 0x01 } : Concat(new byte[] { 0x00 }, pAnswer);
		String strResp = String.format("D&C%04X%s%02X", pBody.length * 2 + 2, HEX.formatHex(pBody), CheckSum(pBody, 0));
		return strResp.getBytes(StandardCharsets.ISO_8859_1);
	}
	
	/** Each track as its length byte then its bytes; null when nothing was swiped. */
	private byte[] Tracks()
	{
		ByteArrayOutputStream cOut = new ByteArrayOutputStream();
		for (byte[] pTrack : pTracks)
		{
			byte[] pBytes = (null == pTrack) ? new byte[0] : pTrack;
			cOut.write(pBytes.length);
			cOut.writeBytes(pBytes);
		}
		return (cOut.size() == 3) ? null : cOut.toByteArray();
	}
	
	private byte[] AnswerId(byte byCmd, byte byParam)
	{
		ByteArrayOutputStream cOut = new ByteArrayOutputStream();
		cOut.writeBytes(new byte[] { (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x00, 0x00, 0x00 });
		if (0x12 == byCmd)
		{
			cOut.write(0x90);
			cOut.writeBytes(pSamId);
		}
		else if (null == strIdFields)
		{
			cOut.write(0x80);
		}
		else if (0x20 == byCmd)
		{
			// Found (9F) with 4 bytes, or selected (90) with 8
			cOut.write((0x01 == byParam) ? 0x9F : 0x90);
			cOut.writeBytes(new byte[(0x01 == byParam) ? 4 : 8]);
		}
		else
		{
			cOut.write(0x90);
			byte[] pText = new byte[256];
			for (int i = 0, nPos = 0; i < ID_FIELD_BYTES.length; nPos += ID_FIELD_BYTES[i++])
			{
				String strField = String.format("%-" + (ID_FIELD_BYTES[i] / 2) + "s", strIdFields[i]);
				byte[] pField = strField.getBytes(StandardCharsets.UTF_16LE);
				System.arraycopy(pField, 0, pText, nPos, ID_FIELD_BYTES[i]);
			}
			cOut.writeBytes(new byte[] { 0x01, 0x00, 0x04, 0x00 });
			cOut.writeBytes(pText);
			cOut.writeBytes(pPhoto);
		}
		byte[] pResp = cOut.toByteArray();
		int nLen = pResp.length - 7 + 1;
		pResp[5] = (byte)(nLen >> 8);
		pResp[6] = (byte)nLen;
		return Concat(pResp, new byte[] { CheckSum(pResp, 5) });
	}
	
	private static byte CheckSum(byte[] pData, int nFrom)
	{
		byte byCheckSum = 0;
		for (int i = nFrom; i < pData.length; ++i)
		{
			byCheckSum ^= pData[i];
		}
		return byCheckSum;
	}
	
	private static byte[] Concat(byte[] pA, byte[] pB)
	{
		byte[] pRet = Arrays.copyOf(pA, pA.length + pB.length);
		System.arraycopy(pB, 0, pRet, pA.length, pB.length);
		return pRet;
	}
}
