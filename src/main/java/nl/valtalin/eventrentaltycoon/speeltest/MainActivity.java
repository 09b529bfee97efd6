/*
 * Shows the update flow's state as one line of text. onCreate builds a clickable TextView, starts
 * RentalUpdates' check and shows the first text. While resumed, a 500 ms loop on the main looper
 * redraws the text and only then asks RentalUpdates to advance, so each step appears one tick
 * later.
 */
package nl.valtalin.eventrentaltycoon.speeltest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import nl.valtalin.updates.RentalUpdates;

/**
 * The launcher: starts the update check, moves it on every 500 ms while resumed and shows its
 * phase; a tap on the text is the update's action.
 */
public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            show();
            RentalUpdates.advance(MainActivity.this);
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setOnClickListener(view -> RentalUpdates.action(this));
        setContentView(status);
        RentalUpdates.check(this);
        show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume posts the loop and onPause removes it, so no advance happens while the activity
        // is paused.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private void show() {
        // A negative percent drops the suffix. trim removes the trailing space when versionName is
        // empty, so an offline check with no version reads just "offline".
        int percent = RentalUpdates.percent();
        status.setText((RentalUpdates.phase() + " " + RentalUpdates.versionName()).trim()
                + (percent < 0 ? "" : " " + percent + "%"));
    }
}
