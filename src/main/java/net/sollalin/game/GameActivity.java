/*
 * Hosts a native game engine inside a GameView. onCreate runs GameConfig.init reflectively, makes
 * sure the downloadable content is present, then creates the view with this activity as its
 * IGameCallbacks. Native setup waits for the first surface size, and every other callback does
 * nothing until gameInitialized is set. Each frame passes a clamped time step to native code, then
 * polls one native request (keyboard, URL, quit). Touch and key events map to native calls by
 * action, and a promotional dialog appears at most three times, counted in shared preferences.
 */
package net.sollalin.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Locale;

import net.sollalin.game.downloader.DownloaderActivity;
import net.sollalin.game.util.DeviceUuidFactory;

public class GameActivity extends Activity implements IGameCallbacks {
	/**
	 * Codes compared against getNativeRequest() after each frame; NONE (0) matches no case, so
	 * nothing happens.
	 */
	final private int ANDROID_NATIVE_REQUEST_NONE = 0;
	final private int ANDROID_NATIVE_REQUEST_SHOW_KEYBOARD = 1;
	final private int ANDROID_NATIVE_REQUEST_HIDE_KEYBOARD = 2;
	final private int ANDROID_NATIVE_REQUEST_OPEN_URL = 3;
	final private int ANDROID_NATIVE_REQUEST_QUIT_APP = 4;
	
	/**
	 * While null, onCreate skips the download check entirely.
	 */
	public static String FILE_CONFIG_URL = null;
	
	/**
	 * Data path for the downloader and native initGame; GameConfig.init narrows it to the app's
	 * files directory under this root.
	 */
	public static String EXTERNAL_STORAGE_PATH = 
			Environment.getExternalStorageDirectory().getAbsolutePath();

	
	/**
	 * These four go to DownloaderActivity.ensureDownloaded; CONFIG_VERSION is also part of the
	 * config URL.
	 */
	public static String CONFIG_VERSION = "1.0";
	public static String USER_AGENT = "EEDownloader";
	public static String DOWNLOADER_CUSTOM_TEXT = "Downloader";
	public static String DOWNLOAD_REQUEST = "Download?";

	static {
		// Runs when the class loads, so the library is present before any native method below is
		// called.
		System.loadLibrary("game");
	}

	// Native Functions
    private native int initGame(String apkFilePath, String dataPath, String deviceId, int width, int height, int physicalRam);
    private native int updateGame(float timeInSeconds, float totalTimeInSeconds);
    private native void pauseGame();
    private native void resumeGame();
    private native void terminateGame();
    private native int touchBegin(int ID, int x, int y);
    private native int touchEnd(int ID, int x, int y);
    private native int touchMove(int ID, int x, int y);
    private native int touchCancel(int ID, int x, int y);
    private native int keyDown(int keyCode, int keyChar);
    private native int keyUp(int keyCode, int keyChar);
	private native int getNativeRequest();
	private native String getNativeRequestParam();
	private native void resizeGame(int width, int height);
	private native void restoreGraphicsResources();
    private native void releaseGraphicsResources();


	GameView mView = null;
	PowerManager.WakeLock wakeLock;

	/**
	 * Set only after native initGame returns; guards every other native call.
	 */
	boolean gameInitialized = false;
	/**
	 * Megabytes from readTotalRam, or -1 if /proc/meminfo could not be read.
	 */
	int totalRam;
	/**
	 * Reset whenever the surface is recreated so the next frame measures from then.
	 */
	long lastFrameTimeNS;
	/**
	 * Sum of clamped frame steps, so it falls behind wall-clock time after stalls.
	 */
	float totalTime = 0f;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Any failure to find or run GameConfig.init returns from onCreate before a view or wake
		// lock exists.
		try {
			Class<?> conf = Class.forName("GameConfig");
			Method init = conf.getDeclaredMethod("init", Context.class);
			init.invoke(null, getApplicationContext());
			
	    } catch(Exception e){
	    	e.printStackTrace();
	    	return;
	    }

		if(FILE_CONFIG_URL!=null) {
			// When this returns false, onCreate stops before creating the game view.
			if(!DownloaderActivity.ensureDownloaded(this, DOWNLOAD_REQUEST,
					DOWNLOADER_CUSTOM_TEXT, FILE_CONFIG_URL, CONFIG_VERSION,
					EXTERNAL_STORAGE_PATH, USER_AGENT))
						return;
		}


		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause; the two calls must stay paired.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		this.totalRam = readTotalRam();
		System.gc();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {e.printStackTrace();}
		// Create our Preview view and set it as the content of our Activity
		mView = new GameView(getApplication(), this);
		setContentView(mView);
		
		// The stored count is raised by showSiR3Baner. Example: count 2 shows the dialog and
		// stores 3, so later launches skip it. getDisplayLanguage names the language in the
		// default locale's own language, so the check matches only when the default language is
		// Polish.
		SharedPreferences sharedPref = getSharedPreferences("bannerViews", MODE_PRIVATE);
		int views = sharedPref.getInt("count", 0);
		String lang = Locale.getDefault().getDisplayLanguage();
		if (views < 3 && lang.equals("polski")) {
			showSiR3Baner();
		}
	}
	
	/**
	 * Back is swallowed; leaving the game goes through the native quit request.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
		wakeLock.release();
		// Queued on the view instead of calling pauseGame directly, so native pause runs with the
		// view's other queued events.
		mView.queueEvent(new PauseResumeEventRunnable(true, this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		mView.onResume();
		mView.queueEvent(new PauseResumeEventRunnable(false, this));
		mView.requestFocus();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Once native code has started, the process is killed, so a later launch begins with fresh
		// native and static state.
		if(gameInitialized)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	/***
	 * This function is called when initial setup of the application has been completed
	 * and start of GL renderer is about to begin.
	 * 
	 * The screen will still be black as nothing has been drawn yet.
	 */
	public void initGame(int width, int height) {
		// Forces landscape order: a 720x1280 surface is passed on as 1280x720.
		if(width < height) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		
		PackageManager pm = getApplication().getPackageManager();
		ApplicationInfo ai;
		try {
		    ai = pm.getApplicationInfo(getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		    throw new RuntimeException("Unable to locate assets, aborting...");
		}
		// The APK path lets native code read its assets straight from the package.
		String apkFilePath = ai.sourceDir;

		String uuid = new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString();
		
		// Uses the storage path as set by GameConfig.init, which must have run first.
		initGame(apkFilePath, EXTERNAL_STORAGE_PATH, uuid, width, height, totalRam);
		gameInitialized = true;
	}

	public void onGamePaused() {
		if (gameInitialized)
			pauseGame();
	}

	public void onGameResumed() {
		if (gameInitialized)
			resumeGame();
	}
	
	public void onSurfaceLost() {
		if(gameInitialized)
			releaseGraphicsResources();
	}
	
	public void onSurfaceCreated() {
		if(gameInitialized) {
			// Native graphics resources are rebuilt before timing restarts; they were freed in
			// onSurfaceLost.
			restoreGraphicsResources();
			lastFrameTimeNS = System.nanoTime();
		}
	}

	public void onSurfaceChanged(int width, int height) {
		// The first size change starts the game; every later one only resizes it.
		if(!gameInitialized) 
			initGame(width, height);
		else
			resizeGame(width, height);
	}

	public void onDrawFrame() {
		if (gameInitialized) {
			long currentTimeNS = System.nanoTime();
			long elapsedTimeNS = currentTimeNS - lastFrameTimeNS;
			lastFrameTimeNS = currentTimeNS;
			
			// Nanoseconds to seconds: 16,666,667 ns gives about 0.0167 s.
			float elapsedTime = (float) (elapsedTimeNS/1e9);
			
			// Clamps to 0.1 s, so a 2 s stall advances the game by only 0.1 s.
			if(elapsedTime > 0.1f)
				elapsedTime = 0.1f;

			totalTime += elapsedTime;

			/*
			 * Draw a frame
			 */

			updateGame(elapsedTime, totalTime);
			
			// Only one request is handled per frame; its parameter is read only for URL requests.
			switch(getNativeRequest()) {
			case ANDROID_NATIVE_REQUEST_SHOW_KEYBOARD:
        		mView.showKeyboard();
				break;
			case ANDROID_NATIVE_REQUEST_HIDE_KEYBOARD:
        		mView.hideKeyboard();
				break;
			case ANDROID_NATIVE_REQUEST_OPEN_URL:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getNativeRequestParam())));
				break;
			case ANDROID_NATIVE_REQUEST_QUIT_APP:
				// Native pause comes before finish(); onDestroy then kills the process because the
				// game was initialized.
				pauseGame();
				finish();
				break;
			}
		}
	}

	public void onMotionEvent(GameView.MotionEventRunnable event) {
		if (gameInitialized) {
			int action = event.getAction();
			int id = event.getId();
			int x = event.getX();
			int y = event.getY();
	
			// Map the action to the matching native touch call
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			// A cancelled gesture is reported to native code as an ordinary touch end.
			case MotionEvent.ACTION_CANCEL:
				touchEnd(id, x, y);
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				touchBegin(id, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(id, x, y);
				break;
			}
		}
	}
	
	/**
	 * Only the delete key is remapped, to character 8; all other keys keep their char code.
	 */
	public int translateKeyEvent(int keyCode, int charCode) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_DEL:
			return 8; // backspace
		}
		return charCode;
	}
	
	public void onKeyEvent(GameView.InputEventRunnable event) {
		if (gameInitialized) {
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			// The raw key code goes to native code unchanged; only the character is translated.
			int charCode = translateKeyEvent(keyCode, event.getCharCode());

			// Map the action to the matching native key call
			switch (action) {
			case KeyEvent.ACTION_UP:
				keyUp(keyCode, charCode);
				break;
			case KeyEvent.ACTION_DOWN:
				keyDown(keyCode, charCode);
				break;
			}
		}
	}

	/**
	 * Parses the first line of /proc/meminfo. Example: "MemTotal: 2048000 kB" is cut at " kB", its
	 * last space-separated field "2048000" is taken, and dividing by 1024 gives 2000 MB.
	 */
	public static synchronized int readTotalRam() {
		int totalRam = -1;
		try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
			String line = reader.readLine();
			String[] fields = line.split(" kB")[0].split(" ");
			totalRam = Integer.parseInt(fields[fields.length-1])/1024;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return totalRam;
	}
	
	/**
	 * Shared between showSiR3Baner and the two View handlers below, which dismiss whichever dialog
	 * it created.
	 */
	private Dialog dialog;
	
	public void openURL(View v) {
	    // Opens a fixed store listing through ACTION_VIEW, then closes the dialog.
	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=pl.orange.sir3")));
	    dialog.dismiss();
	}
	
	public void closeDialog(View v) {
		dialog.dismiss();
	}
	
	private int bannerViews;
	
	/**
	 * Raises and commits the view count synchronously before building the dialog, so it is counted
	 * even if dismissed at once.
	 */
	public void showSiR3Baner() {
		SharedPreferences sharedPref = getSharedPreferences("bannerViews", MODE_PRIVATE);
		bannerViews = sharedPref.getInt("count", 0);
		bannerViews++;
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("count", bannerViews);
		editor.putBoolean("wasSeen", true);
		editor.commit();
		
		dialog = new Dialog(this);
		
		// Size of dialog
		DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
		int width = metrics.widthPixels;

		// No title bar
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// Set content
		dialog.setContentView(getLayoutInflater().inflate(R.layout.sir3_baner_dialog, null));

		// Display
		dialog.show();
		
		// Set size to 4/5
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// Dialog width is four fifths of the screen width: 1280 px gives 1024 px. The width is set
		// after show().
		layoutParams.width = width*4/5;
		dialog.getWindow().setAttributes(layoutParams);
		
		//close after 5s
		final Handler handler = new Handler();
        // Auto-dismisses after the 5000 ms delay unless the dialog is already gone.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                	dialog.dismiss();
                }
            }
        };
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A manual dismiss cancels the pending auto-dismiss so it does not stay queued on
				// the handler.
				handler.removeCallbacks(runnable);
			}
		});

        handler.postDelayed(runnable, 5000);
	}

	/**
	 * One runnable type carries both directions; the flag chooses pause or resume when it runs.
	 */
	private static class PauseResumeEventRunnable implements Runnable {
		private final IGameCallbacks callbacks;
		private final boolean paused;

		PauseResumeEventRunnable(boolean paused, IGameCallbacks callbacks) {
			this.callbacks = callbacks;
			this.paused = paused;
		}

		public void run() {
		  if (paused) {
			  callbacks.onGamePaused();
		  } else {
			  callbacks.onGameResumed();
		  }
		}

	}
}
