package com.galbelix.hc.Classes.Listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to onSingleClick, but drops a repeat click on the same listener that comes
 * within a second of the last one passed on.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private Long lastClickTime = null;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != null && now - lastClickTime < MIN_CLICK_INTERVAL)
            return;
        lastClickTime = now;
        onSingleClick(v);
    }
}
