package com.ixlaza.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ixlaza.stub.ReaderStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The link and every reader job, through a connected BluetoothComm and the stand-in reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
	private static final byte[] ATR = { 0x3B, 0x6E, 0x00, 0x00, (byte)0x80, 0x31 };
	private static final byte[] APDU = { 0x00, (byte)0xA4, 0x04, 0x00 };
	private static final byte[] APDU_ANSWER = { 0x6F, 0x10, (byte)0x90, 0x00 };
	
	private ReaderStandIn cReader;
	private BluetoothComm cComm;
	private CompoundDevice cDevice;
	
	@Before
	public void setUp() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothDevice cDev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		cReader = new ReaderStandIn(cDev);
		cReader.start();
		cComm = new BluetoothComm(app, BluetoothComm.SerialPortServiceClass_UUID);
		cComm.Connect(cDev);
		cDevice = new CompoundDevice(cComm);
		cReader.mapApdu.put("00A40400", APDU_ANSWER);
		cReader.strKeys = "1234";
	}
	
	@Test
	public void linkReadsWhatTheReaderSentUntilDisconnect() throws Exception
	{
		cComm.Write(new byte[] { 0x1B, 0x49 }, 2);
		byte[] pResp = new byte[8];
		assertEquals(1, cComm.ReadByLen(pResp, 0, 1, 2000));
		assertEquals(5, cComm.ReadByEndFlag(pResp, 1, CompoundDevice.PINPAD_END_FLAG, CompoundDevice.PINPAD_END_FLAG.length, 2000));
		assertEquals("\u00021234\u0003", new String(pResp, 0, 6, StandardCharsets.ISO_8859_1));
		try
		{
			cComm.ReadByLen(pResp, 0, 1, 100);
			fail();
		}
		catch (TimeoutException e)
		{
		}
		
		cComm.Disconnect();
		try
		{
			cComm.ReadByLen(pResp, 0, 1, 100);
			fail();
		}
		catch (IOException e)
		{
		}
		cComm.Close();
	}
	
	@Test
	public void lostLinkTellsTheListenersOnce() throws Exception
	{
		AtomicInteger nLost = new AtomicInteger();
		cComm.addLostConnectListener(nLost::incrementAndGet);
		assertEquals("1234", cDevice.cPinPad.Input(2));
		
		// A new Connect lets the old link's read thread fail, which is no loss of the new link.
		Set<Thread> setOldThreads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof BluetoothComm.ReadThread).collect(Collectors.toSet());
		ReaderStandIn cOldReader = cReader;
		ShadowBluetoothDevice.reset();
		BluetoothDevice cDev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		cReader = new ReaderStandIn(cDev);
		cReader.strKeys = "5678";
		cReader.start();
		cComm.Connect(cDev);
		cOldReader.SwitchOff();
		long lEnd = System.currentTimeMillis() + 10000;
		while (setOldThreads.stream().allMatch(Thread::isAlive) && System.currentTimeMillis() < lEnd)
		{
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, nLost.get());
		assertEquals("5678", cDevice.cPinPad.Input(2));
		cReader.SwitchOff();
		
		lEnd = System.currentTimeMillis() + 10000;
		while (nLost.get() == 0 && System.currentTimeMillis() < lEnd)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, nLost.get());
		try
		{
			cComm.Write(new byte[1], 1);
			fail();
		}
		catch (IOException e)
		{
		}
	}
	
	@Test
	public void contactCardAndSam() throws Exception
	{
		byte[] pSamAtr = { 0x3B, 0x02, 0x14 };
		cReader.InsertContactCard(CompoundDevice.CONTACT_CpuCard, ATR);
		cReader.InsertContactCard(CompoundDevice.CONTACT_Sam1, pSamAtr);
		CompoundDevice.ContactCpuCard cCard = cDevice.cContactCpuCard;
		cCard.Active();
		
		assertArrayEquals(ATR, cCard.PowerOn(CompoundDevice.CONTACT_CpuCard, CompoundDevice.CONTACT_Baud_9600, CompoundDevice.CONTACT_Voltage_5_0));
		assertArrayEquals(pSamAtr, cCard.PowerOn(CompoundDevice.CONTACT_Sam1, CompoundDevice.CONTACT_Baud_38400, CompoundDevice.CONTACT_Voltage_3_3));
		assertArrayEquals(APDU_ANSWER, cCard.ChipIO(CompoundDevice.CONTACT_CpuCard, APDU, APDU.length));
		assertNull(cCard.PowerOn((byte)0x20, CompoundDevice.CONTACT_Baud_9600, CompoundDevice.CONTACT_Voltage_5_0));
		assertNull(cCard.PowerOn(CompoundDevice.CONTACT_Sam2, CompoundDevice.CONTACT_Baud_9600, CompoundDevice.CONTACT_Voltage_5_0));
	}
	
	@Test
	public void contactlessTypeAAndTypeB() throws Exception
	{
		CompoundDevice.ContactlessCpuCard cCard = cDevice.cContactlessCpuCard;
		assertFalse(cCard.Active());
		
		cReader.pTypeAUid = new byte[] { 0x11, 0x22, 0x33, 0x44 };
		cReader.pContactlessAtr = ATR;
		assertTrue(cCard.Active());
		assertTrue(cCard.PowerOn());
		assertEquals(CompoundDevice.TypeAorB.TypeA, cCard.emType);
		assertArrayEquals(cReader.pTypeAUid, cCard.pUID);
		assertArrayEquals(ATR, cCard.pATR);
		assertArrayEquals(APDU_ANSWER, cCard.ChipIO(APDU, APDU.length));
		
		cReader.pTypeAUid = null;
		assertTrue(cCard.PowerOn());
		assertEquals(CompoundDevice.TypeAorB.TypeB, cCard.emType);
		assertArrayEquals(ATR, cCard.pATR);
	}
	
	@Test
	public void magneticStripeTracks() throws Exception
	{
		CompoundDevice.MagneticStripeCard cCard = cDevice.cMSCard;
		assertFalse(cCard.ReadTrack((byte)2));
		
		cReader.pTracks[0] = "%B6222020200112233^ZHANG/SAN^2512?".getBytes(StandardCharsets.ISO_8859_1);
		cReader.pTracks[2] = "996222020200112233=0000".getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(cCard.ReadTrack((byte)2));
		assertEquals("%B6222020200112233^ZHANG/SAN^2512?", cCard.strTrack1);
		assertNull(cCard.strTrack2);
		assertEquals("996222020200112233=0000", cCard.strTrack3);
	}
	
	@Test
	public void chinaIdCard() throws Exception
	{
		CompoundDevice.ChinaG2IdCard cCard = cDevice.cCN2IdCard;
		assertFalse(cCard.SelectCard());
		
		cReader.strIdFields = new String[] { "张三", "1", "01", "19800101", "北京市东城区长安街1号", "110101198001010011", "北京市公安局东城分局", "2010010120300101", "" };
		for (int i = 0; i < 1024; ++i)
		{
			cReader.pPhoto[i] = (byte)(i * 31 + 7);
		}
		assertTrue(cCard.SelectCard());
		cCard.ReadSamId();
		assertTrue(cCard.ReadData());
		String[] strRead = { cCard.Name, cCard.Sex, cCard.Nation, cCard.BirthDay, cCard.Addr, cCard.Id, cCard.IssueOrgan, cCard.ExpiryDate, cCard.AppendInfo };
		assertArrayEquals(cReader.strIdFields, strRead);
		assertArrayEquals(cReader.pPhoto, cCard.PhotoData);
		
		cReader.pRawAnswer = new byte[] { (byte)0xAA, (byte)0xAA, 0x00, (byte)0x96, 0x69, 0x00, 0x00 };
		try
		{
			cCard.SelectCard();
			fail();
		}
		catch (DataFormatException e)
		{
		}
	}
	
	@Test
	public void pinPadInputAndInputAgain() throws Exception
	{
		assertEquals("1234", cDevice.cPinPad.Input(2));
		cReader.strKeys = "987654";
		assertEquals("987654", cDevice.cPinPad.InputAgain(2));
	}
	
	@Test
	public void fingerPrintTemplate() throws Exception
	{
		cReader.pFingerTemplate = "TEMPLATE-0123456789".getBytes(StandardCharsets.ISO_8859_1);
		cDevice.cFingerPrint.Active();
		cDevice.cFingerPrint.Init();
		assertArrayEquals(cReader.pFingerTemplate, cDevice.cFingerPrint.Read(2));
	}
	
	@Test
	public void badDCAnswersThrow() throws Exception
	{
		cReader.InsertContactCard(CompoundDevice.CONTACT_CpuCard, ATR);
		for (String strRaw : new String[] { "XYZ00040000", "D&C000200" })
		{
			cReader.pRawAnswer = strRaw.getBytes(StandardCharsets.ISO_8859_1);
			try
			{
				cDevice.cContactCpuCard.PowerOn(CompoundDevice.CONTACT_CpuCard, CompoundDevice.CONTACT_Baud_9600, CompoundDevice.CONTACT_Voltage_5_0);
				fail(strRaw);
			}
			catch (DataFormatException e)
			{
			}
		}
	}
}
