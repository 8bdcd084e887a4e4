/*
 * Robolectric tests drive LiveDetector end to end against the native library loaded as
 * THIDLiveDetect, which also exposes stubSetLicense so each test opens or closes the licence.
 * Frames are synthetic RGB boxes whose position, colour and motion steer the outcome. pushUntil
 * pushes one frame, sleeps so the detector's thread can work, then idles the main looper so
 * LivenessListener calls reach a Recorder. tearDown releases every detector made through licensed
 * and clears the licence, so no state carries over from one test to the next.
 */
package com.dravelin.ivs.alg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sign.LivenessListener;

@RunWith(RobolectricTestRunner.class)
public class LiveDetectorTest
{
	/** The stand-in engine's test hook; only a test's own call lets a licence pass. */
	interface StubEngine extends Library
	{
		/**
		 * Loads the same library name as THIDLiveDetectLibrary, so this second interface binds an
		 * extra symbol of that library.
		 */
		StubEngine INSTANCE = Native.load("THIDLiveDetect", StubEngine.class);

		/**
		 * Sets the expiry the library reports; 0 makes licence checks fail, which tearDown
		 * restores and licenseExpireAndVersion expects at first.
		 */
		int stubSetLicense(int expire);
	}

	/**
	 * Also the key source in decrypt: the AES key is the MD5 of this text, as in
	 * ImageEncryptor.encrypt.
	 */
	private static final String LICENSE = "TEST-LICENSE";
	private static final int W = 480;
	private static final int H = 360;
	/**
	 * Side of the square face box; 0.15 of it is the 36-pixel nod step used below.
	 */
	private static final int FACE = 240;
	private static final int[] COLOUR = { 220, 160, 120 };
	private static final int[] GREY = { 180, 180, 180 };
	/** The face as each LightColor lights it. */
	private static final int[][] LIT = { COLOUR, COLOUR, { 250, 60, 60 }, { 60, 250, 60 }, { 60, 60, 250 } };

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Detectors to release in tearDown; releaseStopsTheThread removes its own so it is not
	 * released twice.
	 */
	private final List<LiveDetector> detectors = new ArrayList<>();

	/**
	 * Records listener calls as strings so whole event sequences can be compared with
	 * assertEquals.
	 */
	static class Recorder implements LivenessListener
	{
		final List<String> events = new ArrayList<>();
		/**
		 * Keeps every quality, Wait ones included, so a test can wait for the first update of any
		 * kind.
		 */
		final List<FaceQuality> updates = new ArrayList<>();
		FaceQuality last;
		/**
		 * Starts at LightNone so LIT picks the natural colour before the first readyLight.
		 */
		LightColor light = LightColor.LightNone;

		@Override
		public void update(FaceQuality quality, LiveStatus status)
		{
			updates.add(quality);
			// Wait updates come with ordinary frames; leaving them out keeps events to outcomes
			// only.
			if (status != LiveStatus.Wait)
			{
				events.add(status.name());
				last = quality;
			}
		}

		@Override
		public void beginAction(Action action)
		{
			events.add("begin " + action);
		}

		@Override
		public void endAction(Action action, ActionStatus status)
		{
			events.add("end " + action + " " + status);
		}

		@Override
		public void readyLight(LightColor color)
		{
			events.add(color.name());
			light = color;
		}

		boolean has(String event)
		{
			return events.contains(event);
		}
	}

	@After
	public void tearDown()
	{
		for (LiveDetector detector : detectors)
			detector.release();
		// Clears the licence so the next test starts unlicensed, as
		// startRefusesUnlicensedAndNonAsciiLicences needs.
		StubEngine.INSTANCE.stubSetLicense(0);
	}

	private LiveDetector licensed(LiveConfig config) throws LiveException
	{
		// The licence must pass before the constructor, which throws LiveException when it does
		// not.
		StubEngine.INSTANCE.stubSetLicense(20301231);
		LiveDetector detector = new LiveDetector(context, null, LICENSE);
		detectors.add(detector);
		detector.applyConfig(config);
		return detector;
	}

	/**
	 * prepareInterval of 100 ms keeps the pause before each action short.
	 */
	private static ActionConfig action(Action action, int timeout)
	{
		ActionConfig cfg = new ActionConfig();
		cfg.action = action;
		cfg.actionTimeout = timeout;
		cfg.prepareInterval = 100;
		return cfg;
	}

	private static ArrayList<ActionConfig> actions(ActionConfig... configs)
	{
		return new ArrayList<>(Arrays.asList(configs));
	}

	/** An RGB frame: a face box of the given colour on a black background. */
	private static byte[] face(int x, int y, int width, int height, int[] rgb)
	{
		byte[] frame = new byte[W * H * 3];
		// Row-major, three bytes per pixel at (row * W + col) * 3; the box corner (120, 60) starts
		// at byte (60 * 480 + 120) * 3 = 86760. The box must fit inside W by H, as nothing checks
		// it.
		for (int row = y; row < y + height; row++)
		{
			for (int col = x; col < x + width; col++)
			{
				for (int c = 0; c < 3; c++)
					frame[(row * W + col) * 3 + c] = (byte)rgb[c];
			}
		}
		return frame;
	}

	private static byte[] face(int[] rgb)
	{
		// Box covering x 120..359 and y 60..299, centred across the 480-pixel width.
		return face(120, 60, FACE, FACE, rgb);
	}

	/** Pushes a frame a step until done, delivering the messages in between. */
	private static void pushUntil(BooleanSupplier done, IntConsumer push) throws InterruptedException
	{
		// At most 300 steps, so a missing event ends the loop and the caller's assertion reports
		// it instead of the test hanging.
		for (int step = 0; step < 300 && !done.getAsBoolean(); step++)
		{
			push.accept(step);
			settle();
		}
	}

	/** Pushes the RGB frame of each step until the recorder has the event. */
	private static void drive(LiveDetector detector, Recorder recorder, String until, IntFunction<byte[]> frames) throws Exception
	{
		// The tests pass format 1 with these RGB arrays and 0 with NV21 in
		// cameraFramesAreTurnedAndMirrored.
		pushUntil(() -> recorder.has(until), step -> detector.pushFrame(frames.apply(step), W, H, 1, 0, false));
		assertTrue("no " + until + " in " + recorder.events, recorder.has(until));
	}

	private static void settle() throws InterruptedException
	{
		// The real sleep gives the detector's thread time to process the frame; idleFor then runs
		// main-looper messages due within 40 ms of virtual time, including delayed ones.
		Thread.sleep(15);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
	}

	/**
	 * Inverts ImageEncryptor.encrypt: the first 16 bytes are the IV, since an MD5 digest is 16
	 * bytes, and the rest is the cipher text.
	 */
	private static JSONObject decrypt(byte[] faceData) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.digest(LICENSE.getBytes(StandardCharsets.UTF_8)), "AES"),
				new IvParameterSpec(Arrays.copyOf(faceData, 16)));
		byte[] plain = cipher.doFinal(faceData, 16, faceData.length - 16);
		return new JSONObject(new String(plain, StandardCharsets.UTF_8));
	}

	private static Bitmap jpeg(byte[] data)
	{
		// Checks the JPEG start-of-image marker FF D8 before decoding.
		assertEquals((byte)0xFF, data[0]);
		assertEquals((byte)0xD8, data[1]);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertNotNull(bitmap);
		return bitmap;
	}

	@Test
	public void startCopiesModelsAndRunsDetection() throws Exception
	{
		LiveDetector detector = licensed(null);
		Recorder recorder = new Recorder();

		assertTrue(new File(context.getFilesDir(), "HSFaceData/model.dat").isFile());
		detector.setActions(null, recorder);
		// Even with no action list, frames produce updates.
		pushUntil(() -> !recorder.updates.isEmpty(), step -> detector.pushFrame(face(COLOUR), W, H, 1, 0, false));
		assertFalse(recorder.updates.isEmpty());
	}

	@Test
	public void startRefusesUnlicensedAndNonAsciiLicences()
	{
		try
		{
			new LiveDetector(context, null, LICENSE);
			fail("the stand-in refuses every licence");
		}
		catch (LiveException e)
		{
			// Checks only that the message holds the expected code digit.
			assertTrue(e.getMessage(), e.getMessage().contains("2"));
		}
		StubEngine.INSTANCE.stubSetLicense(20301231);
		try
		{
			// Refused even though the licence now passes.
			new LiveDetector(context, null, "licence-é");
			fail("a non-ASCII licence is refused");
		}
		catch (LiveException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("1"));
		}
	}

	@Test
	public void licenseExpireAndVersion()
	{
		// The expiry comes back as text and is "0" while no licence is set.
		assertEquals("0", LiveDetector.checkLicenseExpire(LICENSE));
		StubEngine.INSTANCE.stubSetLicense(20301231);
		assertEquals("20301231", LiveDetector.checkLicenseExpire(LICENSE));
		assertEquals("3.6.7", LiveDetector.getSdkVersion());
	}

	@Test
	public void configFaceSizeBoundsReachTheEngine() throws Exception
	{
		LiveConfig config = new LiveConfig();
		config.minFaceSize = 150;
		config.maxFaceSize = 300;
		LiveDetector detector = licensed(config);
		Recorder recorder = new Recorder();

		detector.setActions(null, recorder);
		pushUntil(() -> !recorder.updates.isEmpty(), step -> detector.pushFrame(face(COLOUR), W, H, 1, 0, false));
		// With bounds 150 to 300, the 240-pixel box reports HS_FACE_TYPE_FAR; after
		// applyConfig(null) the same face is valid and reaches Live.
		assertEquals(FaceType.HS_FACE_TYPE_FAR, recorder.updates.get(0).faceType);

		detector.applyConfig(null);
		drive(detector, recorder, "Live", step -> face(COLOUR));
		assertEquals(FaceType.HS_FACE_TYPE_VALID, recorder.last.faceType);
	}

	@Test
	public void silentLivenessEndsLiveForColourAndNotLiveForGrey() throws Exception
	{
		LiveDetector detector = licensed(null);
		Recorder recorder = new Recorder();

		// An empty list behaves like null here: silent liveness with no actions.
		detector.setActions(new ArrayList<>(), recorder);
		drive(detector, recorder, "Live", step -> face(COLOUR));
		FaceQuality live = recorder.last;
		assertEquals(120, (int)live.x);
		assertEquals(FACE, (int)live.width);
		assertTrue(live.score > 0);
		JSONObject data = decrypt(live.faceData);
		assertEquals("Android-3.6.7", data.getString("sdkVer"));
		assertEquals(FACE, data.getJSONObject("faceRect").getInt("width"));
		// Worked value: 120 + (int)(0.3f * 240) = 192.
		assertEquals(120 + (int)(0.3f * FACE), data.getJSONObject("facePoint").getInt("left_eye_x"));
		// Frames are unrotated, so the image keeps the 480-pixel width.
		assertEquals(W, jpeg(Base64.decode(data.getString("image"), Base64.DEFAULT)).getWidth());

		detector.reset();
		// Lets pending messages run before a new listener is set.
		settle();
		Recorder grey = new Recorder();
		detector.setActions(null, grey);
		drive(detector, grey, "NotLive", step -> face(GREY));
		assertFalse(grey.has("Live"));
	}

	@Test
	public void actionLivenessReportsEachActionAndEndsLive() throws Exception
	{
		LiveConfig config = new LiveConfig();
		config.needActionImage = true;
		LiveDetector detector = licensed(config);
		Recorder recorder = new Recorder();

		detector.setActions(actions(action(Action.Still, 8000), action(Action.Nod, 8000)), recorder);
		// Every other frame the face is lower by 0.15 of its width: a nod.
		drive(detector, recorder, "Live", step -> face(120, 60 + (step % 2) * 36, FACE, FACE, COLOUR));
		assertEquals(Arrays.asList("begin Still", "end Still ActionPass", "begin Nod", "end Nod ActionPass", "Live"),
				recorder.events);
		Bitmap crop = jpeg(recorder.last.cropData);
		// (int)(240 * 1.24) = 297 pixels.
		assertEquals((int)(FACE * 1.24), crop.getWidth());
		// With needActionImage, two actions still give one action image.
		assertEquals(1, recorder.last.actionImages.size());
		jpeg(recorder.last.actionImages.get(0));
		decrypt(recorder.last.faceData);
	}

	@Test
	public void actionListsWithIdleOrWithoutStillAreRefused() throws Exception
	{
		LiveDetector detector = licensed(null);
		for (Action refused : new Action[] { Action.Idle, Action.Nod })
		{
			try
			{
				detector.setActions(actions(action(refused, 8000)), new Recorder());
				fail("refused: " + refused);
			}
			catch (LiveException e)
			{
				// Idle is refused by name, and a list without Still is refused by naming Still.
				assertTrue(e.getMessage(), e.getMessage().contains(refused == Action.Idle ? "Idle" : "Still"));
			}
		}
	}

	@Test
	public void actionTimesOutOrIsMutexWithoutItsOwnMove() throws Exception
	{
		LiveDetector detector = licensed(null);
		Recorder shake = new Recorder();

		// A nod while a shake is asked for.
		detector.setActions(actions(action(Action.Shake, 8000), action(Action.Still, 8000)), shake);
		// The up-and-down motion of a nod during a requested Shake ends that action as
		// ActionMutex.
		drive(detector, shake, "end Shake ActionMutex", step -> face(120, 60 + (step % 2) * 36, FACE, FACE, COLOUR));
		assertFalse(shake.has("end Shake ActionPass"));

		detector.reset();
		settle();
		Recorder still = new Recorder();
		// With a 300 ms limit and a face that never moves, Nod must end as ActionTimeout.
		detector.setActions(actions(action(Action.Nod, 300), action(Action.Still, 8000)), still);
		drive(detector, still, "end Nod ActionTimeout", step -> face(COLOUR));
		assertFalse(still.has("end Nod ActionPass"));
	}

	@Test
	public void faceThatJumpsIsBad() throws Exception
	{
		LiveDetector detector = licensed(null);
		Recorder recorder = new Recorder();

		// The face jumps by its whole width from one frame to the next.
		detector.setActions(actions(action(Action.Still, 8000)), recorder);
		// x alternates between 0 and 240 (W - FACE), a jump of one full face width.
		drive(detector, recorder, "FaceBad", step -> face(step % 2 == 0 ? 0 : W - FACE, 60, FACE, FACE, COLOUR));
	}

	@Test
	public void lightLivenessShowsWhiteThenEachColourAndPasses() throws Exception
	{
		LiveConfig config = new LiveConfig();
		config.openLightLive = true;
		LiveDetector detector = licensed(config);
		Recorder recorder = new Recorder();

		detector.setActions(null, recorder);
		// Each frame's colour follows the last readyLight colour, as a screen flash would light a
		// real face.
		drive(detector, recorder, "Live", step -> face(LIT[recorder.light.ordinal()]));
		List<String> events = recorder.events;
		assertEquals(Arrays.asList("begin Still", "LightWhite"), events.subList(0, 2));
		// The three colours may come in any order, so they are compared after sorting.
		assertEquals(Arrays.asList("LightBlue", "LightGreen", "LightRed"), sorted(events.subList(2, 5)));
		// subList positions also pin the total: exactly seven events up to Live.
		assertEquals(Arrays.asList("end Still ActionPass", "Live"), events.subList(5, 7));
	}

	private static List<String> sorted(List<String> list)
	{
		List<String> copy = new ArrayList<>(list);
		// A null comparator sorts in natural String order.
		copy.sort(null);
		return copy;
	}

	@Test
	public void cameraFramesAreTurnedAndMirrored() throws Exception
	{
		LiveDetector detector = licensed(null);
		Recorder recorder = new Recorder();
		// NV21: a bright box at x 40..279, y 20..259, grey chroma.
		byte[] nv21 = new byte[W * H * 3 / 2];
		Arrays.fill(nv21, W * H, nv21.length, (byte)128);
		for (int y = 20; y < 20 + FACE; y++)
			Arrays.fill(nv21, y * W + 40, y * W + 40 + FACE, (byte)200);

		detector.setActions(null, recorder);
		pushUntil(() -> recorder.has("NotLive"), step -> detector.pushFrame(nv21, W, H, 0, 90, true));
		// Turned a quarter clockwise and mirrored, the box stands transposed.
		assertEquals(20, (int)recorder.last.x);
		assertEquals(40, (int)recorder.last.y);
		assertEquals(H, jpeg(Base64.decode(decrypt(recorder.last.faceData).getString("image"), Base64.DEFAULT)).getWidth());
	}

	@Test
	public void savedAndCollectedImages() throws Exception
	{
		File folder = new File(context.getCacheDir(), "saved");
		assertTrue(folder.mkdirs());
		// commit writes synchronously, so the folder is stored before the detector is built.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("HSFaceLiveSaveFolder", folder.getPath()).commit();
		LiveConfig config = new LiveConfig();
		config.openLightLive = true;
		config.needActionImage = true;
		config.needMultiImage = true;
		LiveDetector detector = licensed(config);
		Recorder recorder = new Recorder();

		detector.setActions(null, recorder);
		drive(detector, recorder, "Live", step -> face(LIT[recorder.light.ordinal()]));
		// Light liveness with needMultiImage gives three action images.
		assertEquals(3, recorder.last.actionImages.size());
		String[] light = folder.list((dir, name) -> name.startsWith("light-") && name.endsWith(".jpg"));
		String[] action = folder.list((dir, name) -> name.startsWith("action-1-") && name.endsWith(".jpg"));
		assertTrue(light.length >= 4);
		assertTrue(action.length >= 1);
		jpeg(Files.readAllBytes(new File(folder, light[0]).toPath()));
	}

	@Test
	public void multiImageWithFewerThanFourStillFramesIsNotLive() throws Exception
	{
		LiveConfig config = new LiveConfig();
		config.needActionImage = true;
		config.needMultiImage = true;
		LiveDetector detector = licensed(config);
		Recorder recorder = new Recorder();

		detector.setActions(actions(action(Action.Still, 8000)), recorder);
		drive(detector, recorder, "NotLive", step -> face(COLOUR));
		assertFalse(recorder.has("Live"));
		assertEquals(3, recorder.last.actionImages.size());
	}

	@Test
	public void engineFailuresGiveSysError() throws Exception
	{
		LiveDetector detector = licensed(null);
		Recorder recorder = new Recorder();

		detector.setActions(actions(action(Action.Still, 8000)), recorder);
		// Empty zero-size frames make the engine calls fail, which must surface as SysError.
		pushUntil(() -> recorder.has("SysError"), step -> detector.pushFrame(new byte[0], 0, 0, 1, 0, false));
		assertTrue(recorder.has("SysError"));
	}

	@Test
	public void resetThenNewSessionRunsOnlyItsOwnActions() throws Exception
	{
		LiveDetector detector = licensed(null);
		Recorder first = new Recorder();

		detector.setActions(actions(action(Action.Still, 8000)), first);
		drive(detector, first, "Live", step -> face(COLOUR));
		detector.reset();
		settle();
		int before = first.events.size();
		detector.pushFrame(face(COLOUR), W, H, 1, 0, false);
		settle();
		// After reset, frames must not reach the old listener.
		assertEquals("nothing reaches a reset listener", before, first.events.size());

		Recorder second = new Recorder();
		detector.setActions(actions(action(Action.Nod, 8000), action(Action.Still, 8000)), second);
		drive(detector, second, "Live", step -> face(120, 60 + (step % 2) * 36, FACE, FACE, COLOUR));
		// The second session runs Nod then Still exactly as given, with nothing left over from the
		// first.
		assertEquals(Arrays.asList("begin Nod", "end Nod ActionPass", "begin Still", "end Still ActionPass", "Live"),
				second.events);
	}

	@Test
	public void releaseStopsTheThread() throws Exception
	{
		LiveDetector detector = licensed(null);
		detectors.remove(detector);
		detector.setActions(null, new Recorder());
		// release runs on its own thread, and a 5-second join shows whether it returns.
		Thread release = new Thread(detector::release);
		release.start();
		release.join(5000);
		assertFalse("release() returns", release.isAlive());
	}
}
