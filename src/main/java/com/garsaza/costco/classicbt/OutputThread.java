package com.garsaza.costco.classicbt;

import android.util.Log;

/**
 * Sends one frame about every 100 ms until stopThread, and then closes the connection.
 */
public class OutputThread implements Runnable
{
	private static final String TAG = "OutputThread";
	private volatile int keyCode;
	private volatile boolean running;
	private volatile boolean override = false;
	private volatile int[] overrideKeys;
	private FurniBusProtocol FBP;
	private BluetoothIO bIO;
	/**
	 * Counts ticks since the last nonzero key buffer; prescaler spaces out zero frames.
	 */
	private int timer;
	private int prescaler;
	private int overrideIndex;
	private int iteration;
	
	public OutputThread(BluetoothIO bIO, FurniBusProtocol FBP)
	{
		this.bIO = bIO;
		this.FBP = FBP;
		running = true;
	}
	
	public void changeKeybuffer(int key)
	{
		keyCode = key;
	}
	
	public void addKey(int key)
	{
		keyCode |= key;
	}
	
	public void removeKey(int key)
	{
		keyCode &= ~key;
	}
	
	public void stopThread()
	{
		running = false;
	}
	
	// Sends the given key codes in sequence instead of the key buffer
	public void simulateKeyCode(int[] automaticKeyCodes)
	{
		// The array is stored before the flag, so once run sees override set it also sees the
		// keys.
		overrideKeys = automaticKeyCodes;
		override = true;
	}
	
	public void run()
	{
		prescaler = 0;
		overrideIndex = 0;
		iteration = 0;
		while (running)
		{
			try
			{
				Thread.sleep(100); // fixed wait time for each package
			}
			catch (InterruptedException e) { }
			
			if (!override)
			{
				runNormal();
			}
			else
			{
				runOverride();
			}
		}
		
		bIO.closeConnection();
		
	}
	
	public void runNormal()
	{
		if (keyCode != 0)
		{
			bIO.write(FBP.buildBluetoothPackage(keyCode));
			timer = 100;
		}
		else
		{
			// For 100 ticks after keys are released, prescaler is reset each tick so a zero frame
			// goes out about every 100 ms; after that one goes out every 20 ticks, about every 2
			// s.
			if (timer > 0)
			{
				prescaler = 0;
				timer--;
			}
			if (prescaler == 0)
			{
				bIO.write(FBP.buildBluetoothPackage(0));
				Log.i(TAG, "normal: send 0");
				prescaler = 20; // send "prescaler" times with buffer==0
			}
			prescaler--;
		}
	}
	
	public void runOverride()
	{
		// Each simulated key takes 11 ticks: 4 frames with the key, 6 zero frames, then one tick
		// with no frame that moves to the next key.
		if (iteration >= 10)
		{
			overrideIndex++;
			iteration = 0;
		}
		else
		{
			if (iteration < 4)
			{
				Log.i(TAG, "send " + overrideKeys[overrideIndex] + " " + overrideIndex);
				bIO.write(FBP.buildBluetoothPackage(overrideKeys[overrideIndex]));
				iteration++;
			}
			else if (iteration < 10)
			{
				Log.i(TAG, "send 0");
				bIO.write(FBP.buildBluetoothPackage(0));
				iteration++;
			}
		}
		
		// Setting timer to 100 makes runNormal send a zero frame on each of the next 100 ticks.
		if (overrideIndex >= overrideKeys.length)
		{
			override = false;
			overrideIndex = 0;
			iteration = 0;
			timer = 100;
		}
	}
}
