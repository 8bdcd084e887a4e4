/*
 * JNA interface onto the native liveness engine: the library loads once, when INSTANCE is first
 * touched, each call returns an int status, and outputs come back through the IntByReference, byte
 * buffer or THIDFaceLiveResult the caller passes in.
 */
package com.dravelin.live.vl.sdk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA binding of the native face engine, libTHIDLiveDetect
 */
public interface THIDLiveDetectLibrary extends Library
{
	THIDLiveDetectLibrary INSTANCE = Native.load("THIDLiveDetect", THIDLiveDetectLibrary.class);

	int liveInit(String modelPath, String cfgPath, String licKey);

	int checkLicExpire(String licKey, IntByReference expire);

	int setLiveConfig(String key, String value);

	int getRandomKey(byte[] buf, int len);

	int liveReset();

	int setDataPoolZero();

	int setFlashColor(int color);

	int liveDestroy();

	int liveDetectSingle(byte[] rgb, int width, int height, THIDFaceLiveResult result);

	/**
	 * action carries an Action ordinal, which the Action enum names as the engine's action code.
	 */
	int liveDetectFrame(byte[] rgb, int width, int height, int action, THIDFaceLiveResult result);
}
