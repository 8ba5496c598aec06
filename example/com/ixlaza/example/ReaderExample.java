/*
 * The library's example, run by Robolectric as its Android host: it reads a magnetic stripe card
 * and a PIN from the stand-in reader and prints them. Run it with
 * mvn -B -q test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixlaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.ixlaza.dev.BluetoothComm;
import com.ixlaza.dev.CompoundDevice;
import com.ixlaza.stub.ReaderStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ReaderExample
{
	@Test
	public void readCardAndPin() throws Exception
	{
		// The host's part: permissions, a reader named "Reader" with a card swiped and a PIN typed,
		// and the broadcasts that discovery sends
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothDevice cReaderDev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(cReaderDev).setName("Reader");
		ReaderStandIn cReader = new ReaderStandIn(cReaderDev);
		cReader.pTracks[1] = "6222020200112233=25121010000000000".getBytes(StandardCharsets.ISO_8859_1);
		cReader.strKeys = "123456";
		cReader.start();
		
		// The app's part
		BluetoothComm cComm = new BluetoothComm(app, BluetoothComm.SerialPortServiceClass_UUID);
		cComm.addDiscoverListener(e -> {
			try
			{
				cComm.Connect(e.listDevList.get(0));
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		cComm.StartDiscover("Reader");
		
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, cReaderDev));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		
		CompoundDevice cDevice = new CompoundDevice(cComm);
		if (cDevice.cMSCard.ReadTrack((byte)10))
		{
			System.out.println("Track 2: " + cDevice.cMSCard.strTrack2);
		}
		System.out.println("PIN: " + cDevice.cPinPad.Input(30));
		
		cComm.Disconnect();
		cComm.Close();
	}
}
