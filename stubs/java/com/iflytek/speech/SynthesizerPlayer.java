/*
 * Plain stand-in for the iFlytek speech SDK's SynthesizerPlayer (text to speech), which can't be had here.
 * It makes no sound: playText reports begin, buffer 100, progress 0, 10, ... 100 (one step every
 * STEP_MS on the main looper) and end to its listener. pause() stops the steps and reports
 * onPlayPaused, resume() reports onPlayResumed and goes on; each only when the state changes, so a
 * listener that calls pause()/resume() from those callbacks does not loop. Each call is logged (tag
 * "iflytek-stub") in place of the sound.
 */
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SynthesizerPlayer {

	public static final long STEP_MS = 100;
	private static final String TAG = "iflytek-stub";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SynthesizerPlayerListener listener;
	private int length;
	private int percent = -1; // -1: not playing
	private boolean paused;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (percent > 100) {
				percent = -1;
				Log.i(TAG, "end");
				listener.onEnd(null);
				return;
			}
			Log.i(TAG, "percent " + percent);
			listener.onPlayPercent(percent, 0, length * percent / 100);
			percent += 10;
			if (!paused) {
				handler.postDelayed(this, STEP_MS);
			}
		}
	};

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer();
	}

	public void playText(String text, String params, SynthesizerPlayerListener l) {
		handler.removeCallbacks(step);
		Log.i(TAG, "playText: " + text);
		listener = l;
		length = text.length();
		percent = 0;
		paused = false;
		l.onPlayBegin();
		l.onBufferPercent(100, 0, length);
		handler.postDelayed(step, STEP_MS);
	}

	public void pause() {
		if (percent < 0 || paused) {
			return;
		}
		paused = true;
		Log.i(TAG, "pause");
		handler.removeCallbacks(step);
		listener.onPlayPaused();
	}

	public void resume() {
		if (!paused) {
			return;
		}
		paused = false;
		Log.i(TAG, "resume");
		listener.onPlayResumed();
		handler.postDelayed(step, STEP_MS);
	}
}
