/*
 * Lowers the window brightness by 0.01 every 500 ms on the activity's uiHandler until it reaches
 * 0, then marks the screen dimmed and hides the playback controls.
 */
package com.sollanex.hollo.bookdetect;

import android.view.WindowManager;

class ScreenDimStep implements Runnable {

    final MainActivity mainActivity;

    ScreenDimStep(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {

        WindowManager.LayoutParams layout = mainActivity.getWindow().getAttributes();

        // From 1.0 this takes 100 steps, about 50 seconds.
        layout.screenBrightness = Math.max(layout.screenBrightness - 0.01f, 0f);
        mainActivity.getWindow().setAttributes(layout);
        if (layout.screenBrightness > 0f) {
            mainActivity.uiHandler.postDelayed(this, 500);
        } else {
            mainActivity.screenDimmed = true;
            mainActivity.refreshControlsVisibility();
        }
    }
}
