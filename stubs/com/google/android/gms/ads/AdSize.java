package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the Google Mobile Ads SDK's banner size (see AdView), in dp. SMART_BANNER takes the
 * screen's full width and a height by the screen's height: 32 dp up to 400 dp, 50 dp up to 720
 * dp, else 90 dp.
 */
public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFullWidth() {
        return width == FULL_WIDTH;
    }

    public boolean isAutoHeight() {
        return height == AUTO_HEIGHT;
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return isFullWidth() ? metrics.widthPixels : Math.round(width * metrics.density);
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (!isAutoHeight()) {
            return Math.round(height * metrics.density);
        }
        float screenHeight = metrics.heightPixels / metrics.density;
        return Math.round((screenHeight <= 400 ? 32 : screenHeight <= 720 ? 50 : 90) * metrics.density);
    }

    @Override
    public String toString() {
        return this == SMART_BANNER ? "smart_banner" : width + "x" + height;
    }
}
