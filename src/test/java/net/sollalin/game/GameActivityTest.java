/*
 * Robolectric tests of GameActivity and its downloader, against the stub download server and the
 * shadow that records engine calls. Each test starts the activity through GameStart's helpers,
 * runs GL work with onGlThread and checks the recorded calls list. startGame writes the version
 * file so the game starts past the download, and clears calls so only the second start and after
 * are checked.
 */
package net.sollalin.game;

import static java.util.Arrays.asList;
import static net.sollalin.game.GameStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowGameActivity.*;

import android.app.Dialog;
import android.view.*;
import android.view.inputmethod.InputMethodManager;

import java.nio.file.*;
import java.util.*;

import net.sollalin.game.downloader.DownloaderActivity;
import net.sollalin.game.util.DeviceUuidFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.*;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/** Starts with the data in place, as a finished download leaves it, and a portrait surface size. */
	private ActivityController<GameActivity> startGame() throws Exception {
		start(null);
		// The same content DownloaderActivity writes after a full download of version 2.3, the
		// version the server folders are named for.
		Files.write(Files.createDirectories(Paths.get(GameActivity.EXTERNAL_STORAGE_PATH)).resolve("version"), "2.3".getBytes());
		calls.clear();
		ActivityController<GameActivity> game = start(null);
		GameView view = game.get().mView;
		onGlThread(view, () -> view.onSurfaceChanged(null, 720, 1280));
		return game;
	}

	@Test
	public void downloadStopsOnABrokenFileAndRetriesUntilTheGameStarts() throws Exception {
		Path broken = Files.createDirectories(Paths.get("target/broken/assets/sir2/v2.3"));
		// Size 3 fits the file "abc", but the MD5 "0" can never equal a 32-digit hex digest, so
		// verification fails after the bytes are written.
		Files.write(broken.resolve("download.config"), "a 3 0\n".getBytes());
		Files.write(broken.resolve("a"), "abc".getBytes());
		DownloadServer.start("target/broken");
		GameActivity game = start(null).get();
		// With no version file the activity finishes in onCreate, and start returns it without
		// starting it.
		assertTrue(game.isFinishing());
		assertEquals(game.getString(pl.orange.sir2.R.string.download_request), GameActivity.DOWNLOAD_REQUEST);
		DownloaderActivity downloader = download(game);
		assertEquals(game.getString(R.string.download_activity_download_stopped), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Path data = Paths.get(GameActivity.EXTERNAL_STORAGE_PATH);
		// The version file comes only after every file checks out, so the failed run leaves none.
		assertFalse(Files.exists(data.resolve("version")));

		// Starting again serves the new root, and the URL handler uses the newest port.
		DownloadServer.start("stubs/server");
		// Clicks retry on the failure dialog, which reruns the whole download.
		answer(downloader);
		assertEquals(Files.readAllLines(Paths.get("stubs/server/assets/sir2/v2.3/levels/level1.dat")), Files.readAllLines(data.resolve("levels/level1.dat")));
		// next reopens GameActivity, which now stays up because the version matches.
		assertFalse(start(shadowOf(downloader).getNextStartedActivity()).get().isFinishing());
	}

	@Test
	public void surfaceStartsResizesReleasesAndRestoresTheEngine() throws Exception {
		GameActivity game = startGame().get();
		GameView view = game.mView;
		onGlThread(view, () -> view.onSurfaceChanged(null, 1280, 720));
		// This queues onSurfaceLost; the GL queue runs in order, so the next onGlThread waits
		// until it has run.
		view.surfaceDestroyed(null);
		onGlThread(view, () -> view.onSurfaceCreated(null, null));
		String uuid = new DeviceUuidFactory(game).getDeviceUuid().toString();
		// A second factory reads the stored id, so the engine must have received this same id.
		assertEquals(uuid, new DeviceUuidFactory(game).getDeviceUuid().toString());
		// The list shows that neither the start nor the portrait size from startGame made an
		// engine call.
		assertEquals(asList("initGame [" + game.getApplicationInfo().sourceDir + ", " + GameActivity.EXTERNAL_STORAGE_PATH + ", " + uuid
				+ ", 1280, 720, " + GameActivity.readTotalRam() + "]", "resizeGame [1280, 720]", "releaseGraphicsResources []",
				"restoreGraphicsResources []"), calls);
	}

	@Test
	public void framesCapTheTimeAndCarryOutTheEngineRequests() throws Exception {
		GameActivity game = startGame().get();
		url = "http://example.com/";
		// One request is taken per frame: 1 shows and 2 hides the keyboard, 3 opens url and 4
		// quits.
		requests.addAll(asList(1, 2, 3, 4));
		for (boolean shown : new boolean[] {true, false}) {
			onGlThread(game.mView, game::onDrawFrame);
			// showKeyboard and hideKeyboard post to the main looper, so it is idled before the
			// keyboard state is read.
			shadowOf(game.getMainLooper()).idle();
			assertEquals(shown, shadowOf(game.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		}
		onGlThread(game.mView, game::onDrawFrame);
		assertEquals(url, shadowOf(game).getNextStartedActivity().getDataString());
		onGlThread(game.mView, game::onDrawFrame);
		assertTrue(game.isFinishing());
		// calls(1) is the first frame's update, both times 0.1 however long since the start;
		// calls(5) shows that the quit request led to pauseGame.
		assertEquals(asList("updateGame [0.1, 0.1]", "pauseGame []"), asList(calls.get(1), calls.get(5)));
	}

	@Test
	public void touchesAndKeysReachTheEngine() throws Exception {
		GameActivity game = startGame().get();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			game.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0));
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			game.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DEL));
		// An empty GL task waits for all input runnables queued before it.
		onGlThread(game.mView, () -> {});
		assertEquals(asList("touchBegin [0, 10, 20]", "touchMove [0, 10, 20]", "touchEnd [0, 10, 20]", "keyDown [67, 8]", "keyUp [67, 8]"),
				calls.subList(1, 6));
	}

	@Test
	public void pauseAndResumeReachTheWakeLockEngineAndTracker() throws Exception {
		ActivityController<GameActivity> game = startGame();
		// An empty GL task, so engine calls queued by pause and stop have run before the checks.
		onGlThread(game.pause().stop().get().mView, () -> {});
		assertFalse(game.get().wakeLock.isHeld());
		onGlThread(game.restart().resume().get().mView, () -> {});
		assertTrue(game.get().wakeLock.isHeld());
		assertEquals(asList("pauseGame []", "resumeGame []"), calls.subList(1, 3));
		// The stub tracker only logs, so its reports are read back from ShadowLog under its tag.
		assertEquals("activityStop net.sollalin.game.GameActivity", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}

	@Test
	public void bannerInPolishCountsAndOpensTheStorePage() throws Exception {
		Locale.setDefault(new Locale("pl"));
		GameActivity game = startGame().get();
		Dialog banner = ShadowDialog.getLatestDialog();
		// The banner window is four fifths of the screen width: 720 pixels would give 576.
		assertEquals(game.getResources().getDisplayMetrics().widthPixels * 4 / 5, banner.getWindow().getAttributes().width);
		// The preferences count banner views, one for this single start.
		assertEquals(1, game.getSharedPreferences("bannerViews", 0).getInt("count", 0));
		ViewGroup views = banner.findViewById(android.R.id.content);
		((ViewGroup) views.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=pl.orange.sir3", shadowOf(game).getNextStartedActivity().getDataString());
		assertFalse(banner.isShowing());
		// A second start shows the banner again, and its second button only closes it.
		startGame();
		banner = ShadowDialog.getLatestDialog();
		views = banner.findViewById(android.R.id.content);
		((ViewGroup) views.getChildAt(0)).getChildAt(1).performClick();
		assertFalse(banner.isShowing());
	}
}
