/*
 * Bridges a GL surface to the callbacks object. As its own renderer, it forwards the GL thread's
 * surface and frame calls. It copies touch and key input into runnables queued with queueEvent, so
 * the callbacks see input on the GL thread in order with frames. Surface loss is queued the same
 * way, while the keyboard calls are posted to the UI thread instead.
 */
package net.sollalin.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private final IGameCallbacks callbacks;

	public GameView(Context context, IGameCallbacks callbacks) {
		super(context);
		this.callbacks = callbacks;
		// setRenderer starts the GL thread, which calls back into callbacks, so callbacks is
		// assigned first; setRenderer may be called only once per view.
		setRenderer(this);
		// Lets the view take focus from a touch, so key events reach onKeyDown and onKeyUp.
		setFocusableInTouchMode(true);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		callbacks.onSurfaceCreated();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		callbacks.onSurfaceChanged(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		callbacks.onDrawFrame();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Queued rather than called, so onSurfaceLost runs on the GL thread like every other
		// callback.
		queueEvent(() -> callbacks.onSurfaceLost());
		super.surfaceDestroyed(holder);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A move reports every pointer, the other actions only their own
		boolean move = event.getActionMasked() == MotionEvent.ACTION_MOVE;
		// Example: a second finger going down gives ACTION_POINTER_DOWN with action index 1, so
		// only pointer 1 is queued; a move with three pointers queues indices 0 to 2.
		int first = move ? 0 : event.getActionIndex();
		int last = move ? event.getPointerCount() - 1 : first;
		for (int i = first; i <= last; i++)
			queueEvent(new MotionEventRunnable(event, i));
		// Always consuming the touch keeps the later events of the gesture coming to this view.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The KeyEvent itself is queued and read later on the GL thread; super still decides
		// whether the key counts as handled.
		queueEvent(new InputEventRunnable(event));
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		queueEvent(new InputEventRunnable(event));
		return super.onKeyUp(keyCode, event);
	}

	public void showKeyboard() {
		post(() -> getContext().getSystemService(InputMethodManager.class).showSoftInput(this, 0));
	}

	public void hideKeyboard() {
		post(() -> getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(), 0));
	}

	public class MotionEventRunnable implements Runnable {
		/**
		 * Copied in the constructor because the framework recycles a MotionEvent after dispatch,
		 * while run happens later on the GL thread; coordinates are truncated to whole pixels.
		 */
		private final int action, id, x, y;

		MotionEventRunnable(MotionEvent event, int i) {
			action = event.getActionMasked();
			id = event.getPointerId(i);
			x = (int) event.getX(i);
			y = (int) event.getY(i);
		}

		public int getAction() { return action; }
		public int getId() { return id; }
		public int getX() { return x; }
		public int getY() { return y; }

		public void run() {
			callbacks.onMotionEvent(this);
		}
	}

	public class InputEventRunnable implements Runnable {
		private final KeyEvent event;

		InputEventRunnable(KeyEvent event) {
			this.event = event;
		}

		public int getAction() { return event.getAction(); }
		public int getKeyCode() { return event.getKeyCode(); }
		public int getCharCode() { return event.getUnicodeChar(); }

		public void run() {
			callbacks.onKeyEvent(this);
		}
	}
}
