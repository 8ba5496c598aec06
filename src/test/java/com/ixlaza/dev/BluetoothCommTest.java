/*
 * Drives BluetoothComm under Robolectric with no reader at the far end. Discovery is simulated by
 * broadcasting ACTION_FOUND and ACTION_DISCOVERY_FINISHED, then idling the main looper so the
 * receiver runs, while a listener records every device list it is handed. The tests also check the
 * enable and discoverable requests started from an activity, the ring read buffer as it is filled
 * and drained, and that I/O with no connection throws IOException.
 */
package com.ixlaza.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommTest
{
	private Application app;
	private BluetoothComm cComm;
	/**
	 * One entry per discover event, each a copy of the list handed on at that moment.
	 */
	private final List<List<BluetoothDevice>> listEvents = new ArrayList<>();
	
	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		cComm = new BluetoothComm(app, BluetoothComm.SerialPortServiceClass_UUID);
		cComm.addDiscoverListener(e -> listEvents.add(new ArrayList<>(e.listDevList)));
	}
	
	private BluetoothDevice Found(String strAddr, String strName)
	{
		BluetoothDevice cDev = ShadowBluetoothDevice.newInstance(strAddr);
		shadowOf(cDev).setName(strName);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, cDev));
		// Idling the main looper delivers the broadcast to the receiver before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return cDev;
	}
	
	private void Finish()
	{
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void discoverAllHandsOnEveryDeviceWhenFinished()
	{
		// An empty name typed in by a user is not the literal "".
		cComm.StartDiscover(new String(""));
		BluetoothDevice cA = Found("00:11:22:33:44:01", "Reader");
		BluetoothDevice cB = Found("00:11:22:33:44:02", "Phone");
		// Devices found so far are held back until discovery finishes.
		assertTrue(listEvents.isEmpty());
		Finish();
		// Exactly one event, holding both devices in the order they were found.
		assertEquals(List.of(List.of(cA, cB)), listEvents);
	}
	
	@Test
	public void discoverByNameHandsOnTheMatchOnceOrAnEmptyList()
	{
		cComm.StartDiscover("Reader");
		Found("00:11:22:33:44:02", "Phone");
		BluetoothDevice cA = Found("00:11:22:33:44:01", "Reader");
		Finish();
		assertEquals(List.of(List.of(cA)), listEvents);
		
		listEvents.clear();
		cComm.StartDiscover("Nobody");
		Found("00:11:22:33:44:01", "Reader");
		Finish();
		// With no name matching, one event still comes, carrying an empty list.
		assertEquals(List.of(List.of()), listEvents);
	}
	
	@Test
	public void requestsEnableAndDiscoverable()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The adapter is disabled first, so RequestEnable has an enable request to start.
		BluetoothAdapter.getDefaultAdapter().disable();
		BluetoothComm cActivityComm = new BluetoothComm(activity, BluetoothComm.SerialPortServiceClass_UUID);
		
		cActivityComm.RequestEnable();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		
		cActivityComm.RequestDiscoverable(120);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
		assertEquals(120, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		
		cActivityComm.RequestDiscoverable(0);
		// A duration of 0 goes out as 300.
		assertEquals(300, shadowOf(activity).getNextStartedActivity().getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}
	
	@Test
	public void readBufferKeepsOrderAcrossTheRingsEnd() throws IOException
	{
		// Pushing then popping nHalf bytes moves the ring's positions past its middle, so the next
		// nHalf bytes run across the ring's end and wrap to its start.
		int nHalf = BluetoothComm.nReadBuffSize / 2 + 10;
		byte[] pHalf = new byte[nHalf];
		cComm.PushReadBuff(pHalf, nHalf);
		// A null target lets the pop drop the bytes and still return their count.
		assertEquals(nHalf, cComm.PopReadBuff(null, 0, nHalf));
		
		byte[] pData = new byte[nHalf];
		for (int i = 0; i < nHalf; ++i)
		{
			pData[i] = (byte)(i * 7);
		}
		cComm.PushReadBuff(pData, nHalf);
		assertArrayEquals(pData, cComm.PickCurReadedData());
		
		try
		{
			// A second block would make 2 * nHalf = nReadBuffSize + 20 bytes, 20 more than the
			// ring holds, so the push throws and the stored count stays nHalf.
			cComm.PushReadBuff(pData, nHalf);
			fail();
		}
		catch (IOException e)
		{
			assertEquals(nHalf, cComm.GetCurReadedLen());
		}
		
		byte[] pOut = new byte[nHalf + 2];
		// Asking for 100 more bytes than are stored returns just the nHalf held, written from
		// offset 2 onward.
		assertEquals(nHalf, cComm.PopReadBuff(pOut, 2, nHalf + 100));
		for (int i = 0; i < nHalf; ++i)
		{
			assertEquals(pData[i], pOut[i + 2]);
		}
		assertEquals(0, cComm.GetCurReadedLen());
	}
	
	@Test
	public void readsAndWritesWithoutALinkThrow() throws Exception
	{
		// Without Connect, the write and both kinds of read each throw IOException.
		try
		{
			cComm.Write(new byte[1], 1);
			fail();
		}
		catch (IOException e)
		{
		}
		try
		{
			cComm.ReadByLen(new byte[1], 0, 1, 0);
			fail();
		}
		catch (IOException e)
		{
		}
		try
		{
			cComm.ReadByEndFlag(new byte[1], 0, new byte[] { 3 }, 1, 0);
			fail();
		}
		catch (IOException e)
		{
		}
	}
}
