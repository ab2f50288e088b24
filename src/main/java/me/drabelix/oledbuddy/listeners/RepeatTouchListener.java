package me.drabelix.oledbuddy.listeners;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * While a - / + button is held, moves the seek bar by its step again and again, after a short
 * delay. Returns false, so the button's click listener still makes the single step of a tap.
 */
public class RepeatTouchListener implements View.OnTouchListener {
    /**
     * The first repeat comes at 400 ms, then one every 80 ms. A hold of 1000 ms gives 8 steps, at
     * 400, 480 and so on up to 960.
     */
    private static final long FIRST_DELAY_MS = 400;
    private static final long REPEAT_DELAY_MS = 80;

    private final SeekBar seekBar;
    private final int step;
    private final Handler handler;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            seekBar.incrementProgressBy(step);
            // It reposts itself, so only removeCallbacks on up or cancel stops it.
            // incrementProgressBy clamps at 0 and at the bar's max.
            handler.postDelayed(this, REPEAT_DELAY_MS);
        }
    };

    public RepeatTouchListener(SeekBar seekBar, int step, Activity activity) {
        this.seekBar = seekBar;
        this.step = step;
        // The main looper makes each step run on the UI thread, where the seek bar lives.
        this.handler = new Handler(activity.getMainLooper());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.postDelayed(repeat, FIRST_DELAY_MS);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeat);
                break;
        }
        // Not consuming the event lets the button still report its click, which makes the single
        // step of a tap.
        return false;
    }
}
