/*
 * Shared helpers for the Robolectric tests, plus a run test that walks the whole start. start
 * builds GameActivity, download and answer drive the downloader's dialogs, and onGlThread runs
 * code on a view's GL thread and waits for it. run downloads from the stub server, lists the
 * written files, starts the game through the downloader's next intent and feeds it surface and
 * frame calls.
 */
package net.sollalin.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

import net.sollalin.game.downloader.DownloaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.*;

// The start: runs the game under Robolectric, its host, with the stand-ins of stubs/, and prints each step
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	/** As on Android, an activity that finishes in onCreate isn't started. */
	static ActivityController<GameActivity> start(Intent intent) {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).create();
		return game.get().isFinishing() ? game : game.start().resume().visible();
	}

	/** Answers "download" to the downloader. */
	static DownloaderActivity download(Activity game) throws Exception {
		Intent intent = shadowOf(game).getNextStartedActivity();
		System.out.println("downloader asks: " + intent.getStringExtra("request") + " -> Download");
		// setup creates, starts and resumes the downloader, which shows its first question.
		return answer(Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get());
	}

	/** Clicks download or retry; waits until the downloader ends or asks again. */
	static DownloaderActivity answer(DownloaderActivity downloader) throws Exception {
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls up to 999 times every 10 ms, about 10 seconds, idling the main looper so the
		// worker's runOnUiThread work runs; a new latest dialog means the downloader asked again.
		for (int i = 0; i < 999 && !downloader.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == question; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return downloader;
	}

	/** Does the GL thread's part there, after the queued events. */
	static void onGlThread(GameView view, Runnable calls) throws Exception {
		FutureTask<Void> task = new FutureTask<>(calls, null);
		view.queueEvent(task);
		// Throws TimeoutException after 5 seconds, or wraps a failure of the task in
		// ExecutionException.
		task.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void run() throws Exception {
		DownloadServer.start("stubs/server");
		DownloaderActivity downloader = download(start(null).get());
		try (Stream<Path> files = Files.walk(Paths.get(GameActivity.EXTERNAL_STORAGE_PATH))) {
			files.filter(Files::isRegularFile).forEach(file -> System.out.println("written: " + file + " (" + file.toFile().length() + " bytes)"));
		}

		GameView view = start(shadowOf(downloader).getNextStartedActivity()).get().mView;
		onGlThread(view, () -> {
			view.onSurfaceCreated(null, null);
			view.onSurfaceChanged(null, 1280, 720);
			for (int i = 0; i < 3; i++)
				view.onDrawFrame(null);
		});
		for (String call : ShadowGameActivity.calls)
			System.out.println("engine: " + call);
	}
}
