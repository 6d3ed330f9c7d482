/*
 * Events a game host receives: pause and resume, surface creation, resize and loss, frame drawing,
 * and touch and key input.
 */
package net.sollalin.game;

public interface IGameCallbacks {
	void onGamePaused();
	void onGameResumed();
	void onSurfaceChanged(int width, int height);
	void onSurfaceCreated();
	void onSurfaceLost();
	void onMotionEvent(GameView.MotionEventRunnable event);
	void onKeyEvent(GameView.InputEventRunnable event);
	void onDrawFrame();
}
