/*
 * Settings handed to LiveDetector.applyConfig: face size bounds, edge paddings, a multi-face
 * percentage, the checks to switch on, and whether light liveness, action images, multiple images
 * or snapshot mode are used.
 */
package com.dravelin.ivs.alg;

/**
 * 活体检测参数配置, values that are not positive keep the defaults of applyConfig
 */
public class LiveConfig
{
	public int minFaceSize;
	public int maxFaceSize;
	public int leftPadding;
	public int rightPadding;
	public int topPadding;
	public int bottomPadding;
	public int multiFacePercent;
	public boolean checkMaskWear;
	public boolean checkMultiFace;
	public boolean checkGlassesWear;
	public boolean checkMouthClose;
	public boolean checkOcclusion;
	public boolean checkLightHook;
	public boolean openLightLive;
	public boolean needActionImage;
	public boolean needMultiImage;
	public boolean openSnapshotMode;
}
