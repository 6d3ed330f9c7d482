// Stand-in for the native game engine behind GameActivity's native methods, which is not rebuilt: a Robolectric
// shadow that records each call with its arguments and hands back, one a frame, the requests queued for it.
package stubs;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sollalin.game.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();
	// one a frame: 1 show keyboard, 2 hide it, 3 open url, 4 quit
	public static final Queue<Integer> requests = new ConcurrentLinkedQueue<Integer>();
	public static String url;

	private static int call(String name, Object... args) {
		calls.add(name + " " + Arrays.toString(args));
		return 0;
	}

	@Implementation protected int initGame(String apk, String data, String uuid, int width, int height, int ram) { return call("initGame", apk, data, uuid, width, height, ram); }
	@Implementation protected int updateGame(float time, float totalTime) { return call("updateGame", time, totalTime); }
	@Implementation protected void pauseGame() { call("pauseGame"); }
	@Implementation protected void resumeGame() { call("resumeGame"); }
	@Implementation protected int touchBegin(int id, int x, int y) { return call("touchBegin", id, x, y); }
	@Implementation protected int touchEnd(int id, int x, int y) { return call("touchEnd", id, x, y); }
	@Implementation protected int touchMove(int id, int x, int y) { return call("touchMove", id, x, y); }
	@Implementation protected int keyDown(int keyCode, int keyChar) { return call("keyDown", keyCode, keyChar); }
	@Implementation protected int keyUp(int keyCode, int keyChar) { return call("keyUp", keyCode, keyChar); }
	@Implementation protected void resizeGame(int width, int height) { call("resizeGame", width, height); }
	@Implementation protected void restoreGraphicsResources() { call("restoreGraphicsResources"); }
	@Implementation protected void releaseGraphicsResources() { call("releaseGraphicsResources"); }

	@Implementation
	protected int getNativeRequest() {
		Integer request = requests.poll();
		return request == null ? 0 : request;
	}

	@Implementation
	protected String getNativeRequestParam() {
		return url;
	}
}
