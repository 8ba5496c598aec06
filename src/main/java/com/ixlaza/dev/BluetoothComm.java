/*
 * Wraps an Android Bluetooth RFCOMM link. The constructor registers a broadcast receiver that
 * collects discovery results for DiscoverListeners. Connect opens a socket and starts a
 * ReadThread, which copies every incoming chunk into a 1 MiB ring buffer guarded by
 * objSyncReadBuff. Callers poll that buffer from their own thread through ReadByLen or
 * ReadByEndFlag, and each read pops the bytes it returns. A failed read is posted to mHandler,
 * which tells the LostConnectListeners and closes the socket on the handler's thread.
 */
package com.ixlaza.dev;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixlaza.pub.CharConvert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public class BluetoothComm
{
	/**
	 * Message code the read thread posts when its stream read throws; mHandler maps it to
	 * LostConnect.
	 */
	private static final int MSG_CONNECT_LOST = 1;
	
	/**
	 * Well-known Serial Port Profile UUID, which callers can pass to the constructor.
	 */
	public static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public interface DiscoverListener extends EventListener
	{
		public void OnDiscoverFinished(DiscoverEvent e);
	}
	
	public interface LostConnectListener extends EventListener
	{
		public void OnLostConnect();
	}
	
	/**
	 * Carries the live listDevList rather than a copy, so a later StartDiscover clears the list a
	 * listener is still holding.
	 */
	public class DiscoverEvent extends EventObject
	{
		public List<BluetoothDevice> listDevList = null;
		public DiscoverEvent(Object source, List<BluetoothDevice> listDevList)
		{
			super(source);
			this.listDevList = listDevList;
		}
	}	
	
	private List<BluetoothDevice> listDevList;
	/**
	 * Empty means every found device is kept until discovery ends; otherwise discovery stops at
	 * the first device whose name matches exactly.
	 */
	private String strTargetDevName = "";
	private BluetoothAdapter cDevAdapter;
	private BluetoothSocket cSocket;
	private UUID cUUID;
	private Context context;
	private Collection<DiscoverListener> htDiscoverListeners;
	private Collection<LostConnectListener> htLostListeners;
	private volatile ReadThread threadRead = null;

	/**
	 * Ring buffer capacity; PushReadBuff refuses data rather than overwrite unread bytes.
	 */
	public static final int nReadBuffSize = 1024 * 1024;
	private byte[] pReadBuff = new byte[nReadBuffSize]; 
	/**
	 * Count of unread bytes, always between 0 and nReadBuffSize; the next write position is
	 * (nReadBuffHead + nReadBuffLen) mod nReadBuffSize.
	 */
	private int nReadBuffLen = 0;
	/**
	 * Index of the oldest unread byte.
	 */
	private int nReadBuffHead = 0;
	
	private Object objSyncReadBuff = new Object();
	
	private InputStream streamIn;
	private OutputStream streamOut;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * lost-connection handling runs there, not on the read thread.
	 */
	private final Handler mHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch (msg.what) {
	        case MSG_CONNECT_LOST:
	        	// A thread that Connect or Disconnect has already let go of reports no loss.
	        	if (msg.obj == threadRead)
	        	{
	        		LostConnect();
	        	}
	            break;
	        }
	    }
	};
	
	/**
	 * Listeners run before the socket is closed. cSocket is nulled even if close fails, so later
	 * reads and writes throw the not-connected IOException.
	 */
	private void LostConnect()
	{
		fireLostConnect();
		if (null != cSocket)
		{
			try
			{
				cSocket.close();
				cSocket = null;
			}
			catch (IOException e) {
				cSocket = null;
			}
		}
	}
	
	/**
	 * Discards unread bytes by resetting both indexes; the array contents are left as they are.
	 */
	public void ClearReadBuff()
	{
		synchronized (objSyncReadBuff) {
			nReadBuffLen = 0;
			nReadBuffHead = 0;
		}
	}
	
	public int GetCurReadedLen()
	{
		synchronized (objSyncReadBuff) {
			return nReadBuffLen;
		}
	}
	
	/**
	 * Copies the unread bytes without consuming them. Example: head 1048570 and len 10 take the
	 * wrapped branch, which copies 6 bytes from the array's end into ret[0..5] and then
	 * pReadBuff[0..3] into ret[6..9].
	 */
	public byte[] PickCurReadedData()
	{
		byte[] ret;
		synchronized (objSyncReadBuff) {
			ret = new byte[nReadBuffLen];
			
			if ((nReadBuffHead + nReadBuffLen) > nReadBuffSize)
			{
				for (int i = nReadBuffHead, j = 0; i < nReadBuffSize; ++i, ++j)
				{
					ret[j] = pReadBuff[i];
				}
				
				for (int i = 0, j = (nReadBuffSize - nReadBuffHead); j < nReadBuffLen; ++i, ++j)
				{
					ret[j] = pReadBuff[i];
				}
			}
			else
			{
				for (int i = 0; i < nReadBuffLen; ++i)
				{
					ret[i] = pReadBuff[nReadBuffHead + i];
				}
			}
		}
		
		return ret;
	}
		
	/**
	 * All-or-nothing: if the data does not fit, nothing is written and IOException is thrown.
	 */
	public void PushReadBuff(byte[] pAppendData, int nAppendDataLen) throws IOException
	{
		synchronized (objSyncReadBuff) {
			if ((nReadBuffLen + nAppendDataLen) > nReadBuffSize)
			{
				throw new IOException("缓冲区不足");
			}
			
			// Example: head 1048000, len 500 gives nPos 1048500; appending 100 bytes writes 76 at
			// the end of the array and 24 from index 0.
			int nPos = ((nReadBuffHead + nReadBuffLen) % nReadBuffSize);
			if ((nPos + nAppendDataLen) > nReadBuffSize)
			{				
				for (int i = nPos, j = 0; i < nReadBuffSize; ++i, ++j)
				{
					pReadBuff[i] = pAppendData[j];
				}
				
				for (int i = 0, j=(nReadBuffSize - nPos); j < nAppendDataLen; ++i, ++j)
				{
					pReadBuff[i] = pAppendData[j];
				}
			}
			else
			{
				for (int i = 0; i < nAppendDataLen; ++i)
				{
					pReadBuff[nPos + i] = pAppendData[i];
				}
			}
			
			nReadBuffLen += nAppendDataLen;
		}
	}
	
	/**
	 * Clamps the request to what is unread and returns the count popped. A null pPopBuff skips the
	 * copy but still advances the head, which simply discards bytes.
	 */
	public int PopReadBuff(byte[] pPopBuff, int nPopBuffOffset, int nPopLen)
	{
		synchronized (objSyncReadBuff) {
			if (nReadBuffLen < nPopLen)
			{
				nPopLen = nReadBuffLen;
			}
			
			if ((nReadBuffHead + nPopLen) > nReadBuffSize)
			{
				if (null != pPopBuff)
				{
					for (int i = nReadBuffHead, j = nPopBuffOffset; i < nReadBuffSize; ++i, ++j)
					{
						pPopBuff[j] = pReadBuff[i];
					}
					
					for (int i = 0, j = (nReadBuffSize - nReadBuffHead + nPopBuffOffset); j < (nPopBuffOffset + nPopLen); ++i, ++j)
					{
						pPopBuff[j] = pReadBuff[i];
					}
				}								
				// The modulo wraps the head back into range after reading across the end.
				nReadBuffHead = ((nReadBuffHead + nPopLen) % nReadBuffSize);			
			}
			else
			{
				if (null != pPopBuff)
				{
					for (int i = 0; i < nPopLen; ++i)
					{
						pPopBuff[nPopBuffOffset + i] = pReadBuff[nReadBuffHead + i];
					}
				}								
				nReadBuffHead += nPopLen;
			}
			
			nReadBuffLen -= nPopLen;		
		}
		return nPopLen;		
	}
	
	/**
	 * Unregisters mReceiver, so a second call hits Android's IllegalArgumentException for an
	 * unregistered receiver.
	 */
	public void Close() throws IOException
	{
		if (null != cDevAdapter) {
			cDevAdapter.cancelDiscovery();
		}
		
		if (null != cSocket)
		{
			cSocket.close();
			cSocket = null;
		}
		
		htDiscoverListeners.clear();
		htLostListeners.clear();
		
		context.unregisterReceiver(mReceiver);
	}
	
	/**
	 * mReceiver is a field initializer, so it already holds its value here even though it is
	 * declared below the constructor.
	 */
	public BluetoothComm(Context context, UUID cUUID)
	{
		this.context = context;
		this.cUUID = cUUID;
		this.cDevAdapter = BluetoothAdapter.getDefaultAdapter();
		this.cSocket = null;
		this.listDevList = new ArrayList<BluetoothDevice>();
		
		this.htDiscoverListeners = new HashSet<DiscoverListener>();
		this.htLostListeners = new HashSet<LostConnectListener>();
		
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered a second time with another filter, so it gets both
        // actions.
        context.registerReceiver(mReceiver, filter);
	}
	
	// Handles device-found and discovery-finished broadcasts
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Target mode: only a device with a non-null, exactly matching name is kept.
                if (!"".equals(strTargetDevName))
                {
                	if (null != device)
                	{
                		if (device.getName() != null)
                		{
                            if (device.getName().equals(strTargetDevName))
                            {
                            	// Cancelling discovery still raises ACTION_DISCOVERY_FINISHED; the
                            	// non-empty list then makes that branch return, so listeners fire
                            	// once.
                            	cDevAdapter.cancelDiscovery();
                            	listDevList.clear();
                            	listDevList.add(device);
                            	fireDiscoverFinished();
                            }
                		}
                	}
                }
                else
                {
                	// Collect-all mode appends every reported device; listeners get the list when
                	// discovery finishes.
                	listDevList.add(device);
                }
            // When discovery is finished
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	// In target mode with no match, control falls through and listeners receive an
            	// empty list.
            	if (!"".equals(strTargetDevName))
            	{
            		if (listDevList.isEmpty() == false)
            		{
            			return;
            		}
            	}
            	fireDiscoverFinished();
            }
        }
    };
	
	public void RequestEnable()
	{
        if (cDevAdapter.isEnabled() == false) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableIntent);
        }
	}
	
	/**
	 * A non-positive duration becomes 300 seconds. The request is only made when the adapter is
	 * not already connectable and discoverable.
	 */
	public void RequestDiscoverable(int nDiscoverableSecond)
	{
		if (nDiscoverableSecond <= 0)
		{
			nDiscoverableSecond = 300;
		}
		
        if (cDevAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        	discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, nDiscoverableSecond);
        	context.startActivity(discoverableIntent);
        }
	}
	
	public void addLostConnectListener(LostConnectListener listener)
	{
		htLostListeners.add(listener);
	}

	public void removeLostConnectListener(LostConnectListener listener)
	{
		htLostListeners.remove(listener);
	}
	
	/**
	 * Runs on mHandler's thread when a read fails, but on the caller's thread when a Write fails.
	 */
	protected void fireLostConnect()
	{
		if (htLostListeners.isEmpty())
    	{
    		return ;
    	}
    	
    	Iterator<LostConnectListener> iter = htLostListeners.iterator();
    	while (iter.hasNext())
    	{
    		iter.next().OnLostConnect();
    	}
	}
	
	public void addDiscoverListener(DiscoverListener listener)
	{
		htDiscoverListeners.add(listener);
	}
	
	public void removeDiscoverListener(DiscoverListener listener)
	{
		htDiscoverListeners.remove(listener);
	}
	
	protected void fireDiscoverFinished()
	{
		if (htDiscoverListeners.isEmpty())
    	{
    		return ;
    	}
    	
    	DiscoverEvent e = new DiscoverEvent(this, listDevList);
    	
    	Iterator<DiscoverListener> iter = htDiscoverListeners.iterator();
    	while (iter.hasNext())
    	{
    		iter.next().OnDiscoverFinished(e);
    	}
	}
	
	/**
	 * Stops any running scan first so the cleared list and the new target apply to a fresh scan;
	 * pass "" to collect every device.
	 */
	public void StartDiscover(String strTargetDevName)
	{
		if (cDevAdapter.isDiscovering())
		{
			cDevAdapter.cancelDiscovery();
		}
		listDevList.clear();
		this.strTargetDevName = strTargetDevName;
		cDevAdapter.startDiscovery();
	}
	
	/**
	 * Any existing socket is closed before a new one is made. The ring buffer is not cleared, so
	 * bytes left from an earlier link stay unread unless ClearReadBuff is called.
	 */
	public void Connect(BluetoothDevice cDev) throws Exception
	{		
		BluetoothSocket tmp = null;
		// Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
		try {
			if (null != cSocket)
			{
				cSocket.close();
				threadRead = null;
			}			
			tmp = cDev.createRfcommSocketToServiceRecord(cUUID);
		} catch (Exception e) {
			cSocket = null;
			throw e;
		}
		cSocket = tmp;		
		
		try {
            // Cancel discovery before connecting
			cDevAdapter.cancelDiscovery();

            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
			cSocket.connect();
			streamIn = cSocket.getInputStream();
			streamOut = cSocket.getOutputStream();
			// Read Thread
			threadRead = new ReadThread(this, streamIn);
			// The thread pushes into this instance's buffer until a read throws.
			threadRead.start();
        } catch (IOException connectException) {
        	// Unable to connect; close and drop the socket and rethrow
        	try {
        		cSocket.close();
        	} catch (IOException closeException) {
        	}
        	cSocket = null;
        	throw connectException;
        }
	}
	
	/**
	 * Only the threadRead reference is dropped; the thread itself stops only when its read throws.
	 */
	public void Disconnect() throws IOException
	{
		if (null != cDevAdapter)
		{
			cDevAdapter.cancelDiscovery();
		}
		
		
        try {
        	if (null != cSocket)
        	{
        		cSocket.close();
                cSocket = null;
                threadRead = null;
        	}        	
        } catch (IOException e) {
        	cSocket = null;
        	throw e;
        }
	}
	
	/**
	 * Polls every 50 ms and returns the bytes up to and including the end flag, popped into pResp
	 * at nOffset. Example: unread "AB\r\n" with a two-byte flag "\r\n" gives nCheckLen 3, a match
	 * at i = 2, and 4 bytes popped. The timeout is checked after each scan, so even 0 ms scans
	 * once.
	 */
	public int ReadByEndFlag(byte[] pResp, int nOffset, byte[] pEndFlag, int nEndFlagLen, int nTimeoutMs) throws TimeoutException, InterruptedException, IOException
	{
		long lTimeoutNano = (long)nTimeoutMs * 1000000;
		byte[] pCurData = null;
		
		if (null == cSocket)
		{
			throw new IOException("蓝牙未连接");
		}
		
		long lStartNano = System.nanoTime();
		int nLastCheckPos = 0;
		
		while (true)
		{
			pCurData = PickCurReadedData();
			// With fewer bytes than the flag this is at most 0, the scan is skipped and i keeps
			// nLastCheckPos.
			int nCheckLen = ((pCurData.length) - nEndFlagLen + 1);
			int j;
			int i;
			for (i = nLastCheckPos; i < nCheckLen; ++i)
			{
				for(j = 0; j < nEndFlagLen; ++j)
				{
					if (pEndFlag[j] != pCurData[i + j])
					{
						break;
					}
				}
				if (j == nEndFlagLen)
				{
					return PopReadBuff(pResp, nOffset, i + nEndFlagLen);
				}
			}
			// Start positions already checked are not scanned again, because between polls the
			// buffer only grows unless another caller pops it.
			nLastCheckPos = i;
			
			long lRemainNano = (lTimeoutNano - (System.nanoTime() - lStartNano));
			if (lRemainNano < 0)
			{
				throw new TimeoutException("读取超时");
			}
			
			Thread.sleep(50);
		}
	}
	
	/**
	 * Waits until at least nReadLen bytes are unread, then pops exactly that many; any extra stays
	 * for the next read. Waits are in 50 ms steps, so a timeout may be noticed up to one step
	 * late.
	 */
	public int ReadByLen(byte[] pResp, int nOffset, int nReadLen, int nTimeoutMs) throws IOException, InterruptedException, TimeoutException
	{
		long lTimeoutNano = (long)nTimeoutMs * 1000000;
		
		if (null == cSocket)
		{
			throw new IOException("蓝牙未连接");
		}
		
		long lStartNano = System.nanoTime();
		
		while (GetCurReadedLen() < nReadLen)
		{
			long lRemainNano = (lTimeoutNano - (System.nanoTime() - lStartNano));
			if (lRemainNano < 0)
			{
				throw new TimeoutException("读取超时");
			}
			
			Thread.sleep(50);
		}
		
		return PopReadBuff(pResp, nOffset, nReadLen);
	}
	
	/**
	 * A write failure calls LostConnect on the caller's thread and returns normally without
	 * rethrowing, so callers learn of it only through LostConnectListeners.
	 */
	public void Write(byte[] pSendData, int nSendDataLen) throws IOException
	{
		if (null == cSocket)
		{
			throw new IOException("蓝牙未连接");
		}
		
		try {
			streamOut.write(pSendData, 0, nSendDataLen);
		} catch (IOException e) {
           	LostConnect();
		}
	}
	
	/**
	 * A non-static inner class, so it posts through the outer mHandler. buff is reused for every
	 * read, which works because PushReadBuff copies it before the next read.
	 */
	public class ReadThread extends Thread
	{
		private InputStream streamIn = null;
		private byte[] buff = new byte[10240];
		private BluetoothComm cDev = null;
		
		ReadThread(BluetoothComm cDev, InputStream streamIn)
		{
			this.cDev = cDev;
			this.streamIn = streamIn;
		}
		
	    public void run()
	    {
	    	int nRet;
	        while (true) {
	            // Read from the InputStream
	            try {
					nRet = this.streamIn.read(buff);
					// Zero-length reads are skipped and the loop reads again.
					if (nRet <= 0)
					{
						continue;
					}
					
					// Push Read Buff
					this.cDev.PushReadBuff(buff, nRet);

					// Logs each received chunk as hex.
					Log.e("--------", CharConvert.Bin2Hex(buff, 0, nRet));
					
				} catch (IOException e) {
					// PushReadBuff throws IOException when the ring buffer is full, so a full
					// buffer also lands here and is reported as a lost connection.
					e.printStackTrace();
					
					Message msg = mHandler.obtainMessage(MSG_CONNECT_LOST, this);
		            Bundle bundle = new Bundle();
		            // The exception text travels in the message under the key "ExMsg".
		            bundle.putString("ExMsg", e.getMessage());
		            msg.setData(bundle);
		            mHandler.sendMessage(msg);
		            
		            // The thread ends after the first failure; only a new Connect starts another.
		            break;
				}
	        }
	    }
	}
}
