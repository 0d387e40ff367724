/*
 * Stand-in for the zxing camera-scanner library's com.google.zxing.client.android.camera.CameraManager
 * (no registry serves that library). The camera is a device: this plain stand-in opens no camera; it
 * only knows the size of the preview surface and the framing rectangle (the square the user aims the
 * code into) that AutoScannerView draws. Frames reach the scanner through
 * BaseCaptureActivity.onPreviewFrame(Bitmap).
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class CameraManager {

    private final Context context;
    private int surfaceWidth;
    private int surfaceHeight;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Size of the preview surface, told by BaseCaptureActivity when the surface changes.
     */
    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * The framing rectangle: a centred square, 5/8 of the shorter side of the preview surface
     * (of the screen while the surface size is not known yet).
     */
    public Rect getFramingRect() {
        int width = surfaceWidth;
        int height = surfaceHeight;
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        int size = Math.min(width, height) * 5 / 8;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }
}
