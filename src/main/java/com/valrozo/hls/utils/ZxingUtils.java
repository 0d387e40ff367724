/*
 * Encodes a string as a square QR code bitmap and trims most of the margin that ZXing adds. It
 * paints set modules black on a transparent canvas, records the first black pixel found, and crops
 * the bitmap to start one pixel before it on each side.
 */
package com.valrozo.hls.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * Description: 生成二维码工具类
 */

public class ZxingUtils {

    /**
     * 二维码但默认填充为1
     */
    private static final int PADDING_SIZE_MIN = 1;


    /**
     * 二维码的颜色为  -BLACK
     */
    private static final int BLACK = 0xff000000;

    /**
     * 实现二维码的  空白不生成   编码字符串变成二维码图片，并设置宽高
     *
     * @param url
     * @param size
     * @return
     * @throws WriterException
     */
    public static Bitmap createQRCode(String url, int size) throws WriterException {
        Hashtable<EncodeHintType, String> hst = new Hashtable<>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

        BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hst);
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        // Unset entries stay 0, which is fully transparent in ARGB_8888, so only the modules are
        // drawn.
        int[] pixels = new int[width * height];
        int startX = 0;
        int startY = 0;
        boolean state = false;
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // The scan is row-major, so startX/startY is the first black pixel of the top
                // black row, the corner of the top-left finder pattern.
                if (matrix.get(x, y)) {
                    //        表示 起始点的XY坐标值
                    if (!state) {
                        startX = x;
                        startY = y;
                        state = true;
                    }
                    pixels[offset + x] = BLACK;
                }
            }
        }

        //输入的二维码 像素对象
        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //对象分配像素数组,从指定数组中获取像素数据
        outBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // Crops symmetrically using the leading offset on both sides; for example, width 300 with
        // startX 20 keeps x 19 to 280, a width of 262.
        if (startX > PADDING_SIZE_MIN) {
            final int x = startX - 1;
            final int y = startY - 1;
            return x >= 0 && y >= 0 ? Bitmap.createBitmap(outBitmap, x, y, width - x * 2, height - y * 2) : outBitmap;
        }
        return outBitmap;
    }
}
