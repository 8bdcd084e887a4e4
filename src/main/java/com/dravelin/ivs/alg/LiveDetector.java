/*
 * Wraps a native face-liveness library for Android. The constructor copies the bundled model files
 * into app storage, initializes the library and starts a background detection thread. Callers then
 * push camera frames, which that thread converts to RGB and analyzes. setActions must be called to
 * begin a session; until then, and after reset, pushed frames are dropped. Depending on
 * configuration, the thread runs either single-frame detection or a state machine that walks
 * through a list of actions and, for Still, an optional sequence of light colors. Results go as
 * numbered messages to a Handler on the main looper, and handleMessage turns them into
 * LivenessListener calls.
 */
package com.dravelin.ivs.alg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravelin.live.vl.sdk.THIDFaceLiveResult;
import com.dravelin.live.vl.sdk.THIDFacePoint;
import com.dravelin.live.vl.sdk.THIDFaceRect;
import com.dravelin.live.vl.sdk.THIDLiveDetectLibrary;
import com.dravelin.live.vl.sdk.THIDPoint;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import sign.LivenessListener;
import sign.RootDetector;

public class LiveDetector implements Handler.Callback
{
	private final static String logTag = "hi";
	
	/**
	 * Set by setActions and cleared by reset. handleMessage checks it for null on every message,
	 * so results still queued when reset runs are discarded rather than delivered.
	 */
	private LivenessListener callback = null;
	/**
	 * Only the public constructor sets this, after liveInit returns 0. With the protected
	 * no-argument constructor it stays false and pushFrame ignores every frame.
	 */
	private boolean initialized = false;
	private DetectThread detectThread = null;
	/**
	 * Read by the detection loop on every pass and written from other threads, hence volatile.
	 * Clearing it is what lets run return, so the join in stopDetectThread can finish.
	 */
	private volatile boolean running = false;
	/**
	 * Together with lightLiveEnabled, this selects detectFrame over detectSingle in the run loop.
	 */
	private boolean actionEnabled = false;
	/**
	 * Copied from LiveConfig.openLightLive by applyConfig. When true, the Still step also cycles
	 * through a light-color sequence before it can pass.
	 */
	private boolean lightLiveEnabled = false;
	private boolean needActionImage = false; // 是否需要动作帧图片
	private boolean needMultiImage = false; // 是否需要多张动作帧图片
	private boolean snapshotMode = false; // 是否开启拍照模式
	/**
	 * Sixteen native random bytes kept as a string, passed with the license key to
	 * ImageEncryptor.encrypt for every result.
	 */
	private String randomKey = null;
	
	private String licenseKey = null;
	/**
	 * Read once from the default shared preferences in the constructor. When non-null, light and
	 * action frames are also written as JPEG files into this folder.
	 */
	private String saveFolder = null;
	/**
	 * Bound to the main looper with this object as callback, so every listener call made by
	 * handleMessage runs on the main thread, whichever thread posted the message.
	 */
	private Handler handler;

	protected LiveDetector()
	{
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Message codes used by the detection thread: 1 carries a FaceQuality with a status in
		// arg1, 2 starts an action, 3 ends an action with a status in arg1, and 4 announces a
		// light color. Any other code is ignored.
		if (msg.what == 1)
		{
			FaceQuality quality = (FaceQuality)msg.obj;
			// arg1 holds the ordinal the detection thread chose, decoded here through the numeric
			// table in toLiveStatus.
			LiveStatus status = toLiveStatus(msg.arg1);
			if (callback != null)
				callback.update(quality, status); 				
		}
		else if (msg.what == 2)
		{
			Action action = (Action)msg.obj;
			if (callback != null)
				callback.beginAction(action); 						
		}
		else if (msg.what == 3)
		{
			Action action = (Action)msg.obj;
			ActionStatus status = toActionStatus(msg.arg1);
			if (callback != null)
				callback.endAction(action, status); 
		}
		else if (msg.what == 4)
		{
			LightColor color = (LightColor)msg.obj;
			if (callback != null)
				callback.readyLight(color); 
		}
		
		// Returning false also lets the Handler's own handleMessage run, which does nothing for a
		// plain Handler.
		return false;
	}

	/**
	 * 检测license有效期
	 * @param licenseKey license 内容
	 * @return 检测得到的有效期数值
	 */
	public static String checkLicenseExpire(String licenseKey)
	{
		// Starts at 0, so the returned text is "0" unless the native call writes another value
		// into the holder.
		IntByReference expire = new IntByReference(0);
		THIDLiveDetectLibrary.INSTANCE.checkLicExpire(licenseKey, expire);
		return String.valueOf(expire.getValue());
	}
	
	private void stopDetectThread()
	{
		// A local reference is kept because the field is set to null before joining, so pushFrame
		// stops forwarding frames while the thread winds down.
		var thread = detectThread;
		
		// Cleared first so the run loop exits at its next check; the loop itself does not test the
		// interrupt flag.
		running = false;
		try
		{
			detectThread = null;
			if (thread != null)
			{
				thread.interrupt();
				// join blocks until run returns. If the calling thread is interrupted meanwhile,
				// the exception is only printed and the detection thread may still be running.
				thread.join();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}		
	}
	
	private LiveStatus toLiveStatus(int status)
	{
		// Any code other than 1 to 4, including 0, maps to Wait.
		if (status == 1)
			return LiveStatus.Live;
		else if (status == 2)
			return LiveStatus.NotLive;
		else if (status == 3)
			return LiveStatus.FaceBad;
		else if (status == 4)
			return LiveStatus.SysError;
		else
			return LiveStatus.Wait;
	}

	/**
	 * 获取SDK版本
	 * @return 返回SDK版本
	 */
	public static String getSdkVersion()
	{	
		return "3.6.7";
	}
	
	/**
	 * 重置检测
	 */
	public void reset()
	{
		// Dropping the callback first means messages already queued on the main looper are ignored
		// by handleMessage.
		callback = null;
		THIDLiveDetectLibrary.INSTANCE.liveReset();
		// Stops frame intake and clears the error count, image count and collected action images.
		// The thread keeps running, so setActions can start a new session.
		if (detectThread != null)
			detectThread.setDetecting(false);
	}
	
	/**
	 * 释放初始化资源
	 */
	public void release()
	{
		// The session is stopped and the thread joined before liveDestroy, so the detection thread
		// has normally exited and makes no native call while the native state is destroyed.
		reset();
		stopDetectThread();
		THIDLiveDetectLibrary.INSTANCE.liveDestroy();
	}

	/**
	 * 应用配置参数
	 * @param liveConfig 参数配置对象
	 */
	public void applyConfig(LiveConfig liveConfig)
	{
		// Defaults used when liveConfig is null or a field is not positive. The face sizes are
		// sent to native keys named after eye distance.
		var minFaceWidth = 80;
		var maxFaceWidth = 180;
		var multiFacePercent = 50;
		var leftPadding = 30;
		var rightPadding = 30;
		var topPadding = 30;
		var bottomPadding = 30;
		var checkMaskWear = 0;
		var checkMultiFace = 1;
		var checkGlassesWear = 1;
		var checkMouthClose = 1;
		var checkOcclusion = 0;
		var checkLightHook = 0;
		
		// With a null liveConfig the native library still receives every default below, but the
		// light, image and snapshot flags keep whatever values they had before.
		if (liveConfig != null)
		{
			if (liveConfig.minFaceSize > 0)
				minFaceWidth = liveConfig.minFaceSize;
			
			// Compared against liveConfig.minFaceSize as given, not against the minimum in effect.
			// A maximum not above it keeps the default 180.
			if (liveConfig.maxFaceSize > liveConfig.minFaceSize)
				maxFaceWidth = liveConfig.maxFaceSize;			
				
			if (liveConfig.leftPadding > 0)
				leftPadding = liveConfig.leftPadding;			
			
			if (liveConfig.rightPadding > 0)
				rightPadding = liveConfig.rightPadding;				
				
			if (liveConfig.topPadding > 0)
				topPadding = liveConfig.topPadding;				
				
			if (liveConfig.bottomPadding > 0)
				bottomPadding = liveConfig.bottomPadding;				
			
			if (liveConfig.multiFacePercent > 0)
				multiFacePercent = liveConfig.multiFacePercent;
	
			// A true check flag sends 0 to its allow_ key and false sends 1. checkLightHook is the
			// one flag passed straight through, true giving 1.
			checkMaskWear = liveConfig.checkMaskWear ? 0 : 1;
			checkMultiFace = liveConfig.checkMultiFace ? 0 : 1;
			checkGlassesWear = liveConfig.checkGlassesWear ? 0 : 1;
			checkMouthClose = liveConfig.checkMouthClose ? 0 : 1;
			checkOcclusion = liveConfig.checkOcclusion ? 0 : 1;
			checkLightHook = liveConfig.checkLightHook ? 1 : 0;
			lightLiveEnabled = liveConfig.openLightLive;
			needActionImage = liveConfig.needActionImage;
			needMultiImage = liveConfig.needMultiImage;
			snapshotMode = liveConfig.openSnapshotMode;
		}		
				
		var lib = THIDLiveDetectLibrary.INSTANCE;
		lib.setLiveConfig("min_eye_dist", String.valueOf(minFaceWidth));
		lib.setLiveConfig("max_eye_dist", String.valueOf(maxFaceWidth));
		lib.setLiveConfig("roi_left", String.valueOf(leftPadding));
		lib.setLiveConfig("roi_top", String.valueOf(topPadding));
		lib.setLiveConfig("roi_right", String.valueOf(rightPadding));
		lib.setLiveConfig("roi_bottom", String.valueOf(bottomPadding));
		lib.setLiveConfig("many_face_percent", String.valueOf(multiFacePercent));
		lib.setLiveConfig("allow_wear_mask", String.valueOf(checkMaskWear));
		lib.setLiveConfig("allow_many_face", String.valueOf(checkMultiFace));
		lib.setLiveConfig("allow_wear_glasses", String.valueOf(checkGlassesWear));
		lib.setLiveConfig("allow_mouth_open", String.valueOf(checkMouthClose));
		lib.setLiveConfig("allow_face_occlusion", String.valueOf(checkOcclusion));
		lib.setLiveConfig("light_guard_hook", String.valueOf(checkLightHook));
		// The pose, eyes-closed and quick-check keys are only written in snapshot mode. A later
		// call with snapshot mode off does not send them again.
		if(snapshotMode) {
			lib.setLiveConfig("pose_yaw", String.valueOf(45));
			lib.setLiveConfig("pose_pitch", String.valueOf(30));
			lib.setLiveConfig("pose_roll", String.valueOf(30));
			lib.setLiveConfig("allow_eyes_close", String.valueOf(1));	// 允许睁闭眼
			lib.setLiveConfig("live_check_quickly", String.valueOf(1));	// 快速检测
		}
	}
	
	private String generateRandomKey()
	{
		byte[] random = new byte[16];		
		
		THIDLiveDetectLibrary.INSTANCE.getRandomKey(random, random.length);
		// ISO-8859-1 maps each byte 0..255 to exactly one char, so the 16 bytes become a 16-char
		// string that converts back to the same bytes.
		return new String(random, 0, random.length, StandardCharsets.ISO_8859_1);
	}
	
	private boolean isAscii(String text)  
	{   
	    for(int i = 0; i < text.length(); i ++)  
	    {     
	        char c = text.charAt(i);  
	        // Clearing the low seven bits leaves a non-zero value only for chars above 0x7F; for
	        // example 'é' (0xE9) gives 0x80 and fails. An empty string passes.
	        if( (c&(~0x7f)) != 0)
	        	return false;  
	    }  
	    
	    return true;
	}
	
	/**
	 * 构造函数
	 * @param context Android 上下文对象
	 * @param cfgPath 配置文件存放路径
	 * @param licKey License 内容
	 * @throws LiveException 异常
	 */
	public LiveDetector(Context context, String cfgPath, String licKey) throws LiveException
	{		
		// The steps run in a fixed order: models are copied, the device and license text are
		// checked, and the native library is configured and initialized. Only then are the random
		// key, main-thread handler and detection thread created, so any failure throws before the
		// thread starts.
		String modelPath;
		int ret;
		String logPath;
		var lib = THIDLiveDetectLibrary.INSTANCE;
		var modelFolder = "HSFaceData";
		
		Log.i(logTag, "SDKInfo = android-D20241115-V3.6.7");
		// Models go to a HSFaceData folder under the app's private files directory, and this path
		// is handed to liveInit.
		modelPath = context.getFilesDir().getAbsolutePath() + File.separator + modelFolder;
		try
		{
			// Any failure while copying, including an empty or missing asset folder, is reported
			// with the same storage message.
			copyAssets(context, modelFolder, modelPath);
		}
		catch (Exception e)
		{
			throw new LiveException("copy models failed, please check storage cache");
		}
		
		if (!RootDetector.isSafeDevice())
			throw new LiveException("the device is unsafe");
		
		// A null key passes this check and goes to liveInit unchanged; non-ASCII text fails with
		// code 1.
		if (licKey != null && !isAscii(licKey))
			throw new LiveException(1);
		
		// Both values are null when absent from the preferences, and a null saveFolder turns off
		// all image saving.
		saveFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("HSFaceLiveSaveFolder", null);
		logPath = PreferenceManager.getDefaultSharedPreferences(context).getString("HSFaceLiveLogPath", null);
		
		lib.setLiveConfig("debug_log_path", logPath);
		lib.setLiveConfig("release_date", "20241115");
		lib.setLiveConfig("target_platform", "android");
		ret = lib.liveInit(modelPath, cfgPath, licKey);
		
		Log.i(logTag, "liveInit = " +  ret);
		
		// A non-zero code from liveInit is carried in the exception, and the object stays
		// uninitialized.
		if (ret != 0)
			throw new LiveException(ret);
		
		initialized = true;
		licenseKey = licKey;
		randomKey = generateRandomKey();
		// Created before startDetectThread because the thread posts every result through this
		// handler.
		handler = new Handler(Looper.getMainLooper(), this);
		startDetectThread();
	}

	/**
	 * 推送图像帧
	 * @param frame 图像数据
	 * @param width 图像宽度
	 * @param height 图像高度
	 * @param fmt 图像格式
	 * @param rotation 图像旋转角度
	 * @param flip 是否镜像
	 */
	public void pushFrame(byte[] frame, int width, int height, int fmt, int rotation, boolean flip)
	{
		// Frames are forwarded only after successful construction. The thread then drops them
		// unless a session is active.
		if (initialized && detectThread != null)
			detectThread.pushFrame(frame, width, height, fmt, rotation, flip);
	}

	/**
	 * 设置活体动作
	 * 
	 * @param actions  活体动作列表
	 * @param callback  回调接口
	 * @throws LiveException
     */
	public void setActions(ArrayList<ActionConfig> actions, LivenessListener callback) throws LiveException
	{			
		// The list must contain Still, and no Idle may come before the first Still. For [Nod,
		// Still] the loop breaks at index 1, while for [Nod, Blink] it reaches the last index
		// without a Still and throws. Entries after the first Still are not examined.
		if (actions != null && actions.size() != 0)
		{
			// Once set, actionEnabled is never cleared here, so a later call with a null or empty
			// list still routes frames to detectFrame.
			actionEnabled = true;	
			for (int i = 0; i < actions.size(); i++)
			{
				if (actions.get(i).action == Action.Idle)
					throw new LiveException("sdk not support action: " + Action.Idle);
				
				if (actions.get(i).action == Action.Still)
					break;
				
				if (i == actions.size() - 1)
					throw new LiveException("you should set action " + Action.Still);
			}
		}
				
		// The throws above happen before any state change except actionEnabled, so a rejected list
		// leaves the current callback and session in place.
		this.callback = callback;
		
		var lib = THIDLiveDetectLibrary.INSTANCE;
		// Native detection state is cleared before the new action list is installed.
		lib.liveReset();
		lib.setDataPoolZero();
		if (detectThread != null)
		{
			detectThread.setActions(actions);
			detectThread.initLightSequence();
			// Enabled last, after the actions and light sequence are ready, so the loop does not
			// detect with the previous session's state. This call also clears the counters and
			// collected images.
			detectThread.setDetecting(true);
		}		
	}
	
	private void startDetectThread()
	{		
		// Set before start so the new thread's loop does not exit on its first check.
		running = true;
		
		detectThread = new DetectThread();
		// Frames are ignored until setActions enables detection.
		detectThread.setDetecting(false);
		detectThread.start();
	}	
	
	private ActionStatus toActionStatus(int status)
	{
		// Any code other than 1 to 3 maps to ActionWait.
		if (status == 1)
			return ActionStatus.ActionPass;
		else if (status == 2)
			return ActionStatus.ActionMutex;
		else if (status == 3)
			return ActionStatus.ActionTimeout;
		else
			return ActionStatus.ActionWait;		
	}

	private void copyAssets(Context context, String assetsFolder, String target) throws Exception
	{
		// Lists only the direct entries of the asset folder. A null or empty list aborts with an
		// exception.
		String fileNames[] = context.getAssets().list(assetsFolder);
		
		if (fileNames == null || fileNames.length <= 0)
			throw new LiveException("can not find assets file");
		
		File dir = new File(target);       
		
		if (!dir.exists())
			dir.mkdirs();
		
		for (int i = 0; i < fileNames.length; i++)
		{
			File destFile = new File(target + File.separator + fileNames[i]);
			// Files already present are kept, so they are not copied again even if the bundled
			// asset differs.
			if (!destFile.exists())
			{
				try (InputStream in = context.getAssets().open(assetsFolder + File.separator + fileNames[i]);
					FileOutputStream out = new FileOutputStream(destFile))
				{
					byte buffer[] = new byte[1024];			
					int len;
					
					// Copies in 1 KB chunks until read returns -1. The try-with-resources block
					// closes both streams, also on failure.
					while((len = in.read(buffer)) != -1)
						out.write(buffer, 0, len);
					
					out.flush();
				}
			}
		}		
	}	
		
	private class DetectThread extends Thread
	{	
		/**
		 * Holds the latest frame handed over by pushFrame; the run loop reads its data, size,
		 * format, rotation and flip.
		 */
		private final FrameBuffer frameBuffer = new FrameBuffer();
		/**
		 * Set by pushFrame and cleared by run after a frame is processed. It is volatile because
		 * the two run on different threads.
		 */
		private volatile boolean frameReady = false;
		/**
		 * Gates both frame intake in pushFrame and processing in run.
		 */
		private volatile boolean detecting = false;		
		private final ArrayList<ActionConfig> actionConfigs = new ArrayList<>(0);
		/**
		 * JPEG images collected during actions. They are copied into the result and cleared by
		 * setDetecting.
		 */
		private final ArrayList<byte[]> actionImages = new ArrayList<>(0);
		
		/**
		 * 0 means the next color must be picked from lightSequence; otherwise this holds the
		 * current color code, 1 to 4 as read by toLightColor.
		 */
		private int lightState;
		private int[] lightSequence;
		private int lightIndex;
		/**
		 * Action code passed to liveDetectFrame: 6 before the first pass, 0 during the pause
		 * between actions, 7 after the last action passes, otherwise the ordinal of the configured
		 * action.
		 */
		private int currentAction;
		/**
		 * Position in actionConfigs, -1 until the first status 6 is reported.
		 */
		private int actionIndex;
		/**
		 * Counts non-zero native returns since the last setDetecting call; successful frames do
		 * not reset it.
		 */
		private int errorCount;
		/**
		 * The action whose prepare interval governs the pause in state 0.
		 */
		private int prepareActionType;
		private long actionStartTime;
		/**
		 * Face box from the previous isFaceMoved call; a center at (0,0) counts as no earlier
		 * face.
		 */
		private THIDFaceRect lastFaceRect = new THIDFaceRect();
		/**
		 * Counts valid Still frames while multiple action images are requested.
		 */
		private int actionImageCount; // 动作图片计数
		/**
		 * Set just before each encodeResult call, which reads this and facePointJson into the
		 * result metadata.
		 */
		private JSONObject faceRectJson; // 人脸框信息
		private JSONObject facePointJson; // 人脸关键点信息
		
		/**
		 * Used when neither actions nor light detection is enabled. Status 0 sends Wait; 1 and 2
		 * reset the native state and send Live or NotLive with the encoded input frame; any other
		 * status sends nothing. detecting stays on, so later frames keep being analyzed.
		 */
		private void detectSingle(byte[] frame, int width, int height)
		{			
			THIDFaceLiveResult result = new THIDFaceLiveResult();
			FaceQuality quality = new FaceQuality();
			var lib = THIDLiveDetectLibrary.INSTANCE;				
		
			lib.liveDetectSingle(frame, width, height, result);
			quality.faceType = toFaceType(result.faceInspector.faceType);
			quality.faceNum = result.faceInspector.faceNum;
			quality.x = result.faceInspector.faceRect.x;
			quality.y = result.faceInspector.faceRect.y;
			quality.width = result.faceInspector.faceRect.width;
			quality.height = result.faceInspector.faceRect.height;
			
			if (result.liveStatus == 0)
			{
				var msg = handler.obtainMessage();
				msg.obj = quality;
				msg.what = 1;
				msg.arg1 = LiveStatus.Wait.ordinal();
				handler.sendMessage(msg);
			}
			else if (result.liveStatus == 1)
			{
				var faceBmp = rgbToBitmap(frame, width, height);
				
				lib.liveReset();
				quality.score = result.liveScore;
				
				faceRectJson = rectToJson(result.faceInspector.faceRect);
				facePointJson = pointsToJson(result.faceInspector.facePoint);
				quality.faceData = encodeResult(faceBmp);
				var msg = handler.obtainMessage();
				msg.obj = quality;
				msg.what = 1;
				msg.arg1 = LiveStatus.Live.ordinal();
				handler.sendMessage(msg);				
			}
			else if (result.liveStatus == 2)
			{
				var faceBmp = rgbToBitmap(frame, width, height);
				lib.liveReset();
				quality.score = result.liveScore;
				
				faceRectJson = rectToJson(result.faceInspector.faceRect);
				facePointJson = pointsToJson(result.faceInspector.facePoint);
				quality.faceData = encodeResult(faceBmp);
				var msg = handler.obtainMessage();
				msg.obj = quality;
				msg.what = 1;
				msg.arg1 = LiveStatus.NotLive.ordinal();
				handler.sendMessage(msg);
			}
		}
		
		/**
		 * Returns the prepareInterval of the first config whose action ordinal equals actionType,
		 * or 1000 when none matches.
		 */
		private int getPrepareInterval(int actionType)
		{
			for (var cfg : actionConfigs)
			{
				if (actionType == cfg.action.ordinal())
					return cfg.prepareInterval;
			}
			
			return 1000;
		}
		
		/**
		 * Runs one frame through the native check with the current action code, captures images,
		 * posts a status update and, only if the native call returned 0, advances the state
		 * machine in updateActionState.
		 */
		private void detectFrame(byte[] frame, int width, int height)
		{			
			THIDFaceLiveResult result = new THIDFaceLiveResult();
			FaceQuality quality = new FaceQuality();
			var lib = THIDLiveDetectLibrary.INSTANCE;
			int ret = lib.liveDetectFrame(frame, width, height, currentAction, result);
			
			quality.faceType = toFaceType(result.faceInspector.faceType);
			quality.faceNum = result.faceInspector.faceNum;
			quality.x = result.faceInspector.faceRect.x;
			quality.y = result.faceInspector.faceRect.y;
			quality.width = result.faceInspector.faceRect.width;
			quality.height = result.faceInspector.faceRect.height;
			
			// Images are only taken during an actual action, not in states 6, 0 or 7.
			if(currentAction != 0 && currentAction != 6 && currentAction != 7) {
				if (currentAction == Action.Still.ordinal() && lightLiveEnabled && result.liveStatus == 6 && saveFolder != null)
				{
					var lightBmp = rgbToBitmap(frame, width, height);
					var lightImage = compressJpeg(lightBmp, 80);
					var imagePath = saveFolder + File.separator + String.format(Locale.getDefault(), "light-%d-%s.jpg", lightState, currentTimestamp());

					saveBytes(lightImage, imagePath);
				}
				// Outside light mode lightState stays 0 after initLightSequence, so this test
				// always holds there.
				if (lightState == 0 || lightState == 1) {
					if (needActionImage && needMultiImage && currentAction == Action.Still.ordinal()) {
						if (quality.faceType == FaceType.HS_FACE_TYPE_VALID)
						{
							// Tested after the increment, so counts 1, 2 and 3 store an image,
							// while count 4 and later only count.
							actionImageCount++;
							if (actionImageCount < 4)
							{
								Bitmap bitmap = rgbToBitmap(frame, width, height);
								actionImages.add(compressJpeg(bitmap, 80));
							}
						}
					}
					// Status 6 and 4 are the ones updateActionState treats as pass and mutex. The
					// frame is compressed once and reused for memory and disk.
					if (result.liveStatus == 6 || result.liveStatus == 4) {
						if (needActionImage || saveFolder != null) {
							var actionBmp = rgbToBitmap(frame, width, height);
							var actionImage = compressJpeg(actionBmp, 80);
							if (needActionImage) {
								// Still frames are left out here because the multi-image branch
								// above collects them.
								if (currentAction != Action.Still.ordinal()) {
									actionImages.add(actionImage);
								}
							}
							if (saveFolder != null)
							{
								// 保存动作帧图片
								String imagePath = saveFolder + File.separator + String.format(Locale.getDefault(), "action-%d-%s.jpg", currentAction, currentTimestamp());
								saveBytes(actionImage, imagePath);
							}
						}
					}
				}
			}

					
			// Failures only count; a SysError update is sent on the eleventh failure and on each
			// one after it. The state machine is not advanced for a failed frame.
			if (ret != 0)
			{
				errorCount++;
				if (errorCount > 10)
				{			
					var msg = handler.obtainMessage();
					msg.obj = quality;
					msg.what = 1;
					msg.arg1 = LiveStatus.SysError.ordinal();
					handler.sendMessage(msg);
				}
			}
			else
			{
				if (result.liveStatus == 0)
				{
					var msg = handler.obtainMessage();
					msg.obj = quality;
					msg.what = 1;
					// Through short-circuit evaluation isFaceMoved runs only when actionIndex is 0
					// or more, and each run also records the box for the next comparison. Before
					// the first pass, with index -1, the face is never tested and Wait is sent.
					if (actionIndex == 0 && isFaceMoved(result.faceInspector.faceRect))
						msg.arg1 = LiveStatus.FaceBad.ordinal();
					else if (actionIndex > 0)
					{						
						if (isFaceMoved(result.faceInspector.faceRect))
							msg.arg1 = LiveStatus.FaceBad.ordinal();
						else if (quality.faceType == FaceType.HS_FACE_TYPE_NULL || quality.faceType == FaceType.HS_FACE_TYPE_MULTI)
							msg.arg1 = LiveStatus.FaceBad.ordinal();
						else
							msg.arg1 = LiveStatus.Wait.ordinal();
					}
					else
						msg.arg1 = LiveStatus.Wait.ordinal();
					
					handler.sendMessage(msg);				
				}
				else if (result.liveStatus == 1)
				{
					byte[] buffer;
					Bitmap bmp;
			
					lib.liveReset();
					// The native result carries its own RGB image of width × height × 3 bytes, and
					// that image is encoded and cropped here, not the input frame.
					buffer = result.data.getByteArray(0, result.width * result.height * 3);
					bmp = rgbToBitmap(buffer, result.width, result.height);
					faceRectJson = rectToJson(result.faceInspector.faceRect);
					facePointJson = pointsToJson(result.faceInspector.facePoint);
					quality.score = result.liveScore;
					quality.faceData = encodeResult(bmp);
					quality.cropData = cropFace(bmp, result.faceInspector.faceRect);
					// A copy, so clearing actionImages in setDetecting does not empty the
					// delivered list.
					quality.actionImages = new ArrayList<>(actionImages);
					var msg = handler.obtainMessage();
					msg.obj = quality;
					msg.what = 1;
					// With multiple images requested, fewer than four valid Still frames turns a
					// live result into NotLive; a count of 3, for example, gives NotLive.
					if (needActionImage && needMultiImage && actionImageCount < 4)
						msg.arg1 = LiveStatus.NotLive.ordinal();
					else
						msg.arg1 = LiveStatus.Live.ordinal();
					handler.sendMessage(msg);	
				}
				else if (result.liveStatus == 2)
				{
					byte[] buffer;
					Bitmap bmp;
					
					lib.liveReset();
					buffer = result.data.getByteArray(0, result.width * result.height * 3);
					bmp = rgbToBitmap(buffer, result.width, result.height);
					faceRectJson = rectToJson(result.faceInspector.faceRect);
					facePointJson = pointsToJson(result.faceInspector.facePoint);
					quality.score = result.liveScore;
					quality.faceData = encodeResult(bmp);
					quality.cropData = cropFace(bmp, result.faceInspector.faceRect);
					quality.actionImages = new ArrayList<>(actionImages);
					var msg = handler.obtainMessage();
					msg.obj = quality;
					msg.what = 1;
					msg.arg1 = LiveStatus.NotLive.ordinal();
					handler.sendMessage(msg);	
				}
				else if (result.liveStatus == 3)
				{
					// Status 3 and 5 end the native attempt with FaceBad, but unlike 1 and 2 they
					// carry no image.
					lib.liveReset();
					var msg = handler.obtainMessage();
					msg.obj = quality;
					msg.what = 1;
					msg.arg1 = LiveStatus.FaceBad.ordinal();
					handler.sendMessage(msg);	
				}
				else if (result.liveStatus == 5)
				{
					lib.liveReset();
					var msg = handler.obtainMessage();
					msg.obj = quality;
					msg.what = 1;
					msg.arg1 = LiveStatus.FaceBad.ordinal();
					handler.sendMessage(msg);						
				}
				// Called for every successful frame, including final statuses, so timeouts and
				// passes are judged on the same result.
				updateActionState(result.liveStatus, quality.faceType);
			}
		}
		
		private int getActionTimeout(int actionType)
		{
			for (var cfg : actionConfigs)
			{
				if (actionType == cfg.action.ordinal())
					return cfg.actionTimeout;
			}
			
			// 8000 ms when no config matches the action code.
			return 8000;
		}
		
		/**
		 * Every call, enabling or disabling, clears the error count, the image count and the
		 * collected images.
		 */
		public void setDetecting(boolean enabled)
		{
			detecting = enabled;
			
			errorCount = 0;
			actionImageCount = 0;
			actionImages.clear();
		}
		
		@Override
		public void run()
		{
			
			// Polls without waiting; a frame is processed only when a session is active and a new
			// frame is flagged.
			while (running)
			{
				if (detecting && frameReady)
				{
					// Sized for three bytes per pixel. For formats other than 0, the input must
					// hold at least this many bytes.
					byte[] rgbBuffer = new byte[frameBuffer.width * frameBuffer.height * 3];
										
					if (frameBuffer.fmt == 0)
					{
						// YUV 转 RGB
						ImageTranslator.yuv2rgb(frameBuffer.data, rgbBuffer, frameBuffer.width, frameBuffer.height, frameBuffer.rotation, frameBuffer.flip);						
					}
					else
						System.arraycopy(frameBuffer.data, 0, rgbBuffer, 0, rgbBuffer.length);
					
					// For rotation 90 or 270, width and height are swapped before detection, on
					// both format paths.
					if (frameBuffer.rotation != 90 && frameBuffer.rotation != 270)
					{
						// actionEnabled or lightLiveEnabled selects the stateful detectFrame;
						// otherwise detectSingle runs.
						if (actionEnabled || lightLiveEnabled)
							detectFrame(rgbBuffer, frameBuffer.width, frameBuffer.height);
						else
							detectSingle(rgbBuffer, frameBuffer.width, frameBuffer.height);
					}
					else
					{
						if (actionEnabled || lightLiveEnabled)
							detectFrame(rgbBuffer, frameBuffer.height, frameBuffer.width);
						else
							detectSingle(rgbBuffer, frameBuffer.height, frameBuffer.width);
					}
					// Cleared after processing, so the loop waits for the next pushFrame.
					frameReady = false;					
				}

			}
		}
		
		public void pushFrame(byte[] frame, int width, int height, int fmt, int rotation, boolean flip)
		{
			// Frames arriving while no session is active are dropped.
			if (detecting)
			{				
				frameBuffer.pushFrame(frame, width, height, fmt, rotation, flip);		
				frameReady = true;
			}				
		}
		
		public void setActions(List<ActionConfig> actions)
		{		
			// A new session replaces the actions of the last one.
			actionConfigs.clear();
			if (actions == null || actions.size() == 0)
			{
				ActionConfig cfg = new ActionConfig();
				cfg.action = Action.Still;
				cfg.actionTimeout = 8000;
				cfg.prepareInterval = 1000;
				actionConfigs.add(cfg);
			}
			else
				actionConfigs.addAll(actions);
			
			// Starts in state 6 with actionIndex -1, waiting for the first pass.
			currentAction = 6;
			prepareActionType = actionConfigs.get(0).action.ordinal();
			actionStartTime = System.currentTimeMillis();
			actionIndex = -1;			
		}
		
		public void initLightSequence()
		{
			// Code 1, white, always comes first, followed by 2, 3 and 4 in random order; for
			// example "1" + "423" gives [1, 4, 2, 3].
			String colorSequence = "1" + shuffleDigits("234", 3);
				
			lightSequence = parseDigits(colorSequence);			

			lightState = 0;
			// Starts at -1 so the first increment in updateActionState picks index 0.
			lightIndex = -1;
		}
		
		/**
		 * The light branch handles Still in light mode and returns early. Otherwise the code in
		 * currentAction chooses between the first-pass wait (6), the preparation pause (0) and a
		 * running action.
		 */
		private void updateActionState(int liveStatus, FaceType faceType)
		{
			long curTime = System.currentTimeMillis();			

			if (currentAction == Action.Still.ordinal() && lightLiveEnabled)
			{
				if (this.lightState == 0)
				{
					// With sequence [1, 4, 2, 3], this frame shows color 1; after a status 6,
					// lightState returns to 0, the next frame shows 4, and so on until a status 6
					// at index 3 passes the Still step.
					lightIndex++;
					if (lightIndex < lightSequence.length)
					{
						lightState = lightSequence[lightIndex];		
						THIDLiveDetectLibrary.INSTANCE.setFlashColor(lightState);
						var msg = handler.obtainMessage();
						msg.what = 4;
						msg.obj = toLightColor(lightState);
						handler.sendMessage(msg);							
					}
					
				}
				else if ((curTime - actionStartTime) > getActionTimeout(currentAction))
				{
					// The timeout covers all colors together, because actionStartTime is only set
					// when Still starts. The state is unchanged, so this message repeats on every
					// later frame until the session is reset.
					var msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = toAction(currentAction);
					msg.arg1 = ActionStatus.ActionTimeout.ordinal();
					handler.sendMessage(msg);
				}
				else if (liveStatus == 6)
				{
					if (lightIndex < lightSequence.length - 1)
						lightState = 0;						
					
					if (lightIndex == lightSequence.length - 1)
					{
						var msg = handler.obtainMessage();
						msg.what = 3;
						msg.obj = toAction(currentAction);
						msg.arg1 = ActionStatus.ActionPass.ordinal();
						handler.sendMessage(msg);
						
						// After the last configured action the code moves to 7; otherwise it moves
						// to 0, timed by the next action's prepare interval.
						if (actionIndex < actionConfigs.size() - 1)
						{
							currentAction = 0;
							prepareActionType = actionConfigs.get(actionIndex + 1).action.ordinal();
							actionStartTime = System.currentTimeMillis();
						}
						
						if (actionIndex == actionConfigs.size() - 1)
						{
							currentAction = 7;
							prepareActionType = 7;
							actionStartTime = System.currentTimeMillis();
						}
					}
				}
				
				return;
			}
						
			if (currentAction == 6)
			{
				// The first pass after setActions moves actionIndex from -1 to 0 and starts the
				// first configured action.
				if (liveStatus == 6)
				{
					actionIndex++;
					if (actionIndex < actionConfigs.size())
					{
						currentAction = actionConfigs.get(actionIndex).action.ordinal();
						actionStartTime = System.currentTimeMillis();
						var msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = toAction(currentAction);
						msg.arg1 = ActionStatus.ActionWait.ordinal();
						handler.sendMessage(msg);						
					}
				}
			}
			else if (currentAction == 0)
			{
				// Needs a valid face and the next action's pause to have elapsed; with a 1000 ms
				// interval, the first valid frame after 1 s starts the action.
				if ((faceType == FaceType.HS_FACE_TYPE_VALID) && ((curTime - actionStartTime) > getPrepareInterval(prepareActionType)))
				{
					actionIndex++;
					if (actionIndex < actionConfigs.size())
					{
						currentAction = actionConfigs.get(actionIndex).action.ordinal();
						actionStartTime = System.currentTimeMillis();
						var msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = toAction(currentAction);
						msg.arg1 = ActionStatus.ActionWait.ordinal();
						handler.sendMessage(msg);
					}					
				}
			}
			else
			{				
				// The timeout is checked before the status, so a pass arriving after the limit
				// still reports ActionTimeout, and the message repeats on each later frame.
				if ((curTime - actionStartTime) > getActionTimeout(currentAction))
				{
					var msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = toAction(currentAction);
					msg.arg1 = ActionStatus.ActionTimeout.ordinal();
					handler.sendMessage(msg);
				}
				else if (liveStatus == 6)
				{
					var msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = toAction(currentAction);
					msg.arg1 = ActionStatus.ActionPass.ordinal();
					handler.sendMessage(msg);
					if (actionIndex < actionConfigs.size() - 1)
					{
						currentAction = 0;
						prepareActionType = actionConfigs.get(actionIndex + 1).action.ordinal();
						actionStartTime = System.currentTimeMillis();
					}
					
					if (actionIndex == actionConfigs.size() - 1)
					{
						currentAction = 7;
						prepareActionType = 7;
						actionStartTime = System.currentTimeMillis();
					}					
				}
				else if (liveStatus == 4)
				{
					// Status 4 reports ActionMutex but keeps the action running, so it can still
					// pass before the timeout.
					var msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = toAction(currentAction);
					msg.arg1 = ActionStatus.ActionMutex.ordinal();
					handler.sendMessage(msg);								
				}
			}
		}
		
		private THIDPoint faceCenter(THIDFaceRect faceRect)
		{
			float x,y;
			
			// Center of the box; for x 100 and width 80 the center x is 140.
			x = faceRect.x + faceRect.width * 0.5f;
			y = faceRect.y + faceRect.height * 0.5f;
			
			return new THIDPoint(x, y);
		}
		
		private LightColor toLightColor(int type)
		{
			if (type == 1)
				return LightColor.LightWhite;
			else if (type == 2)
				return LightColor.LightRed;
			else if (type == 3)
				return LightColor.LightGreen;
			else if (type == 4)
				return LightColor.LightBlue;
			else
				return LightColor.LightNone;			
		}
		
		private boolean isFaceMoved(THIDFaceRect faceRect)
		{			
			THIDPoint center = faceCenter(faceRect);
			THIDPoint lastCenter = faceCenter(lastFaceRect);
			double distance = distance(center, lastCenter);
			
			// Stored before the checks, so the first call only records the box and reports no
			// movement.
			lastFaceRect = faceRect;
			if (lastCenter.x == 0 && lastCenter.y == 0)
				return false;
			
			// Moved when the centers are more than half the current width apart: for width 100, a
			// 60 px shift counts and a 40 px shift does not.
			if (distance > 0.5 * faceRect.width)
				return true;
			else
				return false;
		}
		
		private double distance(THIDPoint pt1, THIDPoint pt2)
		{
			float dx = pt2.x - pt1.x;
			float dy = pt2.y - pt1.y;
			
			// Straight-line distance between the two centers.
			return Math.sqrt(dx * dx + dy * dy);
		}
		
		private Action toAction(int actionType)
		{
			// Codes 1 to 5 map to Still, Nod, Shake, Blink and OpenMouth; anything else, including
			// 0, 6 and 7, gives Idle.
			if (actionType == 1)
				return Action.Still;
			else if (actionType == 2)
				return Action.Nod;
			else if (actionType == 3)
				return Action.Shake;
			else if (actionType == 4)
				return Action.Blink;
			else if (actionType == 5)
				return Action.OpenMouth;
			else
				return Action.Idle;
		}
		
		private FaceType toFaceType(int type)
		{		
			// Codes outside 1 to 16, including 0, stay HS_FACE_TYPE_NULL.
			var faceType = FaceType.HS_FACE_TYPE_NULL;
			
			switch(type)
			{
				case 1: faceType = FaceType.HS_FACE_TYPE_VALID;
			    		break;
			    case 2: faceType = FaceType.HS_FACE_TYPE_MULTI;
						break;
				case 3: faceType = FaceType.HS_FACE_TYPE_CLOSE;
				        break;
				case 4: faceType = FaceType.HS_FACE_TYPE_FAR;
				        break;
				case 5: faceType = FaceType.HS_FACE_TYPE_OUTSIDE;
				        break;
				case 6: faceType = FaceType.HS_FACE_TYPE_YAW;
				        break;
				case 7: faceType = FaceType.HS_FACE_TYPE_PITCH;
				        break;
				case 8: faceType = FaceType.HS_FACE_TYPE_ROLL;
				        break;
				case 9: faceType = FaceType.HS_FACE_TYPE_BLUR;
				        break;
				case 10: faceType = FaceType.HS_FACE_TYPE_LIGHT;
				         break;
				case 11: faceType = FaceType.HS_FACE_TYPE_MASK;
						 break;
				case 12: faceType = FaceType.HS_FACE_TYPE_OCCLUSION;
					     break;
				case 13: faceType = FaceType.HS_FACE_TYPE_GLASSES;
						 break;
				case 14: faceType = FaceType.HS_FACE_TYPE_MOVING;
					     break;
				case 15: faceType = FaceType.HS_FACE_TYPE_MOUTH_OPEN;
						 break;
				case 16: faceType = FaceType.HS_FACE_TYPE_EYES_CLOSE;
					     break;
				default:
					     break;
			}

			return faceType;
		}

		private JSONObject rectToJson(THIDFaceRect rect)
		{
			JSONObject obj = new JSONObject();

			// Coordinates are truncated to int. On a JSONException, the partly filled object is
			// still returned.
			try {
				obj.put("x", (int)rect.x);
				obj.put("y", (int)rect.y);
				obj.put("width", (int)rect.width);
				obj.put("height", (int)rect.height);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return obj;
		}

		private JSONObject pointsToJson(THIDFacePoint point)
		{
			JSONObject obj = new JSONObject();

			try {
				// The native mouth fields are stored under mouth_left, mouth_right, mouth_top and
				// mouth_bottom keys.
				obj.put("left_eye_x", (int)point.left_eye.x);
				obj.put("left_eye_y", (int)point.left_eye.y);
				obj.put("right_eye_x", (int)point.right_eye.x);
				obj.put("right_eye_y", (int)point.right_eye.y);
				obj.put("nose_tip_x", (int)point.nose_tip.x);
				obj.put("nose_tip_y", (int)point.nose_tip.y);
				obj.put("mouth_left_x", (int)point.left_mouth.x);
				obj.put("mouth_left_y", (int)point.left_mouth.y);
				obj.put("mouth_right_x", (int)point.right_mouth.x);
				obj.put("mouth_right_y", (int)point.right_mouth.y);
				obj.put("mouth_top_x", (int)point.top_mouth.x);
				obj.put("mouth_top_y", (int)point.top_mouth.y);
				obj.put("mouth_bottom_x", (int)point.bottom_mouth.x);
				obj.put("mouth_bottom_y", (int)point.bottom_mouth.y);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return obj;
		}

		private Bitmap rgbToBitmap(byte[] data, int w, int h)
		{
			// Non-positive sizes return null, and callers that compress the result then get null
			// from compressJpeg.
			if (w <= 0 || h <= 0)
				return null;


			byte[] rgba = new byte[data.length * 4];

			// rgb to rgba
			for (int i = 0; i < data.length / 3; i++)
			{
				// Copies R, G and B per pixel and sets alpha to 0xFF. copyPixelsFromBuffer on an
				// ARGB_8888 bitmap reads bytes in R, G, B, A order, so no reordering is needed.
				rgba[i * 4 + 0] = data[i * 3 + 0];
				rgba[i * 4 + 1] = data[i * 3 + 1];
				rgba[i * 4 + 2] = data[i * 3 + 2];
				rgba[i * 4 + 3] = (byte) 0xFF;
			}

			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));

			return bitmap;
		}

		// 保存数据到本地
		private void saveBytes(byte[] data, String path)
		{
			// Overwrites any existing file. Write errors are printed and not passed on.
			try (FileOutputStream fos = new FileOutputStream(path))
			{
				fos.write(data);
				fos.flush();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// 压缩图片
		private byte[] compressJpeg(Bitmap bitmap, int quality)
		{
			// Any failure, including a null bitmap, returns null instead of throwing.
			try
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				var imageBytes = bos.toByteArray();
				bos.close();
				return imageBytes;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		private int[] parseDigits(String numbers)
		{

			// Returns null for a null or empty string. Every character must be a decimal digit, or
			// parseInt throws NumberFormatException.
			if (!TextUtils.isEmpty(numbers))
			{

				int[] digits = new int[numbers.length()];

				int i = 0;

				while (i < digits.length)
				{

					digits[i] = Integer.parseInt(numbers.substring(i, i + 1));
					i++;
				}
				return digits;
			}
			return null;
		}

		/**
		 * 获取当前时间戳
		 *
		 * @return 当前时间戳字符串
		 */
		private String currentTimestamp()
		{
			// Millisecond precision keeps two images saved within the same second from sharing a
			// file name.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
			return simpleDateFormat.format(new Date());
		}

		/**
		 * 打乱数字顺序并输出前 maxCount 个
		 *
		 * @param numbers  数字字符串
		 * @param maxCount 输出个数
		 * @return 打乱后的数字字符串
		 */
		private String shuffleDigits(String numbers, int maxCount)
		{
			StringBuilder digits = new StringBuilder();
			var array = parseDigits(numbers);
			if (array == null)
			{
				return digits.toString();
			}
			Random rnd = new Random();
			// Fisher–Yates shuffle from the end: each position i swaps with a random index in
			// 0..i.
			for (int i = array.length - 1; i >= 0; i--)
			{
				int index = rnd.nextInt(i + 1);
				int a = array[index];
				array[index] = array[i];
				array[i] = a;
			}
			int[] newArray = new int[maxCount];
			// maxCount must not exceed the digit count, or arraycopy throws.
			System.arraycopy(array, 0, newArray, 0, maxCount);
			for (int num : newArray)
			{
				digits.append(num);
			}
			return digits.toString();
		}

		// 加密结果
		private byte[] encodeResult(Bitmap faceBmp)
		{		
			// Metadata holds the SDK version plus the rect and point JSON that the caller set just
			// before this call.
			JSONObject obj = new JSONObject();

			try {
				obj.put("sdkVer", "Android-3.6.7");
				obj.put("faceRect", faceRectJson);
				obj.put("facePoint", facePointJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			byte[] faceData = ImageEncryptor.encode(faceBmp, obj);
			// Encryption with the license and random key happens only for a non-empty license key;
			// otherwise the encoded bytes are returned as they are.
			if (licenseKey != null && licenseKey.length() > 0)
				return ImageEncryptor.encrypt(faceData, licenseKey, randomKey);
			else
				return faceData;
		}

		// 裁剪人脸
		private byte[] cropFace(Bitmap faceBmp, THIDFaceRect faceRect)
		{
			if (faceBmp == null) return null;
			// The crop is 124% of the face box, 12% added on each side, and is shifted to stay
			// inside the bitmap. For a 640×480 bitmap and a 200×200 box at x 20, y 100: left -4
			// becomes 0 and right 248, top is 76 and bottom 324, giving 248×248.
			int cropWidth = (int) (faceRect.width * 1.24);
			int cropHeight = (int) (faceRect.height * 1.24);
			int left = (int) (faceRect.x - faceRect.width * 0.12);
			int top = (int) (faceRect.y - faceRect.height * 0.12);
			int right = (int) (faceRect.x + faceRect.width + faceRect.width * 0.12);
			int bottom = (int) (faceRect.y + faceRect.height + faceRect.height * 0.12);
			if (top < 0)
			{
				top = 0;
				bottom = cropHeight;
			}
			if (bottom > faceBmp.getHeight())
			{
				bottom = faceBmp.getHeight();
				top = bottom - cropHeight;
				// If the crop is taller than the bitmap, top is clamped to 0 and the crop uses the
				// full height.
				if (top < 0)
				{
					top = 0;
				}
			}
			if (left < 0)
			{
				left = 0;
				right = cropWidth;
			}
			if (right > faceBmp.getWidth())
			{
				right = faceBmp.getWidth();
				left = right - cropWidth;
				if (left < 0)
				{
					left = 0;
				}
			}
			return compressJpeg(Bitmap.createBitmap(faceBmp, left, top, right - left, bottom - top), 80);
		}
	}
		
}
