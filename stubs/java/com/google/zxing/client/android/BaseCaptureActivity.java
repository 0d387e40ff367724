/*
 * Stand-in for the zxing camera-scanner library's com.google.zxing.client.android.BaseCaptureActivity
 * (no registry serves that library). The camera is a device: a frame it delivers is handed to
 * onPreviewFrame(Bitmap). While scanning is not paused, the frame is decoded for real with zxing core
 * (RGBLuminanceSource + HybridBinarizer + MultiFormatReader); on success scanning pauses and the
 * subclass gets dealDecode(result, frame, 1f). reScan() lets the next frame through again.
 * cameraManager is created in onResume, where the preview surface's holder gets this callback.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

public abstract class BaseCaptureActivity extends Activity implements SurfaceHolder.Callback {

    private static final long VIBRATE_DURATION = 200L;
    private static final int BEEP_DURATION = 150;

    public CameraManager cameraManager;

    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private boolean scanPaused;
    private ToneGenerator toneGenerator;

    public abstract SurfaceView getSurfaceView();

    public abstract void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor);

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getApplication());
        scanPaused = false;
        getSurfaceView().getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        getSurfaceView().getHolder().removeCallback(this);
        scanPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // the camera stand-in draws nothing onto the preview surface
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (cameraManager != null) {
            cameraManager.setSurfaceSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // nothing was drawn onto the surface, nothing to release
    }

    /**
     * A camera frame. Decoded when scanning is not paused; a found code pauses scanning and goes to
     * dealDecode on the main thread. A frame without a code is dropped.
     */
    public void onPreviewFrame(final Bitmap frame) {
        if (scanPaused || cameraManager == null) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        final Result result;
        try {
            result = multiFormatReader.decode(bitmap);
        } catch (NotFoundException e) {
            return;
        } finally {
            multiFormatReader.reset();
        }
        scanPaused = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dealDecode(result, frame, 1f);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dealDecode(result, frame, 1f);
                }
            });
        }
    }

    /**
     * Lets the next camera frame through to the decoder.
     */
    public void reScan() {
        scanPaused = false;
    }

    public void playBeepSoundAndVibrate(boolean playBeep, boolean vibrate) {
        if (playBeep) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }
}
