package org.opencv.samples.facedetect;

import android.view.WindowManager;

class FdActivity$8 implements Runnable {
   final FdActivity fdActivity;

    FdActivity$8(FdActivity fdActivity) {
        this.fdActivity = fdActivity;
    }

    @Override
    public void run() {
        WindowManager.LayoutParams lp = this.fdActivity.getWindow().getAttributes();
        // Math.max keeps brightness at zero or above, so a default of -1 becomes 0.
        lp.screenBrightness = Math.max(lp.screenBrightness - 0.0f, 0.0f);
        this.fdActivity.getWindow().setAttributes(lp);
        // Re-posts itself every 500 ms while brightness stays positive. At zero it hides the disc
        // instead.
        if (lp.screenBrightness > 0.0f) {
            this.fdActivity.brightnessHandler.postDelayed(this, 500);
            return;
        }
        this.fdActivity.isDiscHidden = true;
        this.fdActivity.refreshDiscVisibility();
    }
}
