/*
 * Looks up BluetoothAdapter's public setScanMode(int) by reflection and returns it, or prints the
 * failure and returns null, so callers must null-check the result before invoking it.
 */
package com.lansatec.gmpreheat;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Method;

public class BluetoothReflect
{
	/**
	 * Looks up the hidden BluetoothAdapter.setScanMode(int) method via reflection.
	 * 
	 * @return The "Method", or null if it cannot be found
	 */
	public static final Method getSetScanModeMethod()
	{
		try
		{
			return BluetoothAdapter.class.getMethod("setScanMode", int.class);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
