package com.ralrero.lib;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralrero.lib.data.Data_binaryImageBitPadded;
import com.ralrero.lib.printer.bp80.constant.BP80_Constant;

public class ImageHelper {

    private static final String m_className = "ImageHelper";

    private static ImageHelper m_inst;

    public static ImageHelper getInstance() {
        if (m_inst == null) {
            m_inst = new ImageHelper();
        }
        return m_inst;
    }

    protected ImageHelper() {

    }

    /**
     * @param bm A bitmap to be estimated
     * @return A aspect ratio value; -1 for invalid ratio
     */
    public float getAspectRatio(Bitmap bm) {

        float asp = -1;

        int w = bm.getWidth();
        int h = bm.getHeight();

        if (w > 0 && h > 0) {
            asp = (float) w / (float) h;
        }

        return asp;
    }

    /**
     * @param src       A bitmap to be converted to Printer BP80_BMP bitmap format
     * @param threshold A threshold for color to black or white, [0,255], higher number = darker
     * @return A converted image in Printer BP80_BMP bitmap format
     */
    public Bitmap convert2PrinterBP80Bmp(Bitmap src, int threshold) {
        int des_width = BP80_Constant.MAX_PIXEL_WIDTH;
        int des_height = BP80_Constant.MAX_BUFFER_HEIGHT_FORFULLPIXELWIDTH;
        return convert2PrinterBmp(src, des_width, des_height, threshold);
    }

    /**
     * @param src        A bitmap to be converted to Printer BMP bitmap format
     * @param des_width  Desired width
     * @param des_height Desired height
     * @return A converted image in Printer BMP bitmap format
     */
    public Bitmap convert2PrinterBmp(Bitmap src, int des_width, int des_height) {
        int threshold = 127;
        return convert2PrinterBmp(src, des_width, des_height, threshold);
    }

    /**
     * @param src        A bitmap to be converted to Printer BMP bitmap format
     * @param des_width  Desired width
     * @param des_height Desired height
     * @param threshold  A threshold for color to black or white, [0,255], higher number = darker
     * @return A converted image in Printer BMP bitmap format
     */
    public Bitmap convert2PrinterBmp(Bitmap src, int des_width, int des_height, int threshold) {

        boolean bFilter = true;
        Bitmap bmpResult = color2greyscale(src);
        bmpResult = createScaledBitmap(bmpResult, des_width, des_height, bFilter);

        boolean bInvertValue = true;
        Data_binaryImageBitPadded dataBinaryImageBitPadded = padToBinaryBitData(bmpResult, bInvertValue, threshold);

        bmpResult = unpadBinaryBitDataToBmp(dataBinaryImageBitPadded, bInvertValue);

        return bmpResult;
    }

    /**
     * Bitmap.createScaledBitmap
     *
     * @param src        The source bitmap.
     * @param des_width  The new bitmap's desired width.
     * @param des_height The new bitmap's desired height.
     * @param filter     true if the source should be filtered.
     * @return Bitmap
     */
    public Bitmap createScaledBitmap(Bitmap src, int des_width, int des_height, boolean filter) {
        Bitmap resized = Bitmap.createScaledBitmap(src, des_width, des_height, filter);
        return resized;
    }

    /**
     * @param src A bitmap to be converted to greyscale
     * @return A converted image in greyscale
     */
    public Bitmap color2greyscale(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmpResult = Bitmap.createBitmap(width, height, conf);

        int Alpha;
        int Red;
        int Green;
        int Blue;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                int pixel = src.getPixel(x, y);
                Alpha = Color.alpha(pixel);
                Red = Color.red(pixel);
                Green = Color.green(pixel);
                Blue = Color.blue(pixel);

                // The weights sum to 1, so i stays within 0..255; pure red 255 gives 76. Alpha is
                // kept unchanged.
                int i = (int) (0.299 * Red + 0.587 * Green + 0.114 * Blue);
                Red = Green = Blue = i;

                bmpResult.setPixel(x, y, Color.argb(Alpha, Red, Green, Blue));
            }
        }

        return bmpResult;
    }

    /**
     * @param dataBinaryImageBitPadded Padded image binary data    (byte [])
     * @return A image for Bitmap
     */
    public Bitmap unpadBinaryBitDataToBmp(Data_binaryImageBitPadded dataBinaryImageBitPadded, boolean bInvertValue) {
        int width = dataBinaryImageBitPadded.m_width;
        int height = dataBinaryImageBitPadded.m_height;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmpResult = Bitmap.createBitmap(width, height, conf);

        byte byteVal = 0;
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pos_byte = (int) Math.floor(count / 8.0);
                int pos_bit = (count % 8);

                if (pos_bit == 0) {
                    byteVal = dataBinaryImageBitPadded.m_data[pos_byte];
                }

                byte bitVal = (byte) ((byteVal >> pos_bit) & 0x01);//2^0 = 1
                byte tmp = bitVal != 0 ? (byte) 0xFF : 0x00;
                if (bInvertValue) {
                    tmp = (byte) (tmp ^ (byte) 0xFF);
                }

                // tmp is signed, so 0xFF becomes -1 and each shift fills the high bits with ones.
                // The result is still 0xFFFFFFFF (white), and 0 gives 0xFF000000 (black).
                int pixel = (0xFF000000) | (tmp << 16) | (tmp << 8) | (tmp);

                bmpResult.setPixel(x, y, pixel);

                count++;
            }
        }

        return bmpResult;
    }


    /**
     * @param bmpOriginal A bitmap to be converted to padded binary data
     * @return A padded image binary data    (byte [])
     */
    public Data_binaryImageBitPadded padToBinaryBitData(Bitmap bmpOriginal, boolean bInvertValue) {
        int threshold = 127;
        return padToBinaryBitData(bmpOriginal, bInvertValue, threshold);
    }

    /**
     * @param bmpOriginal A bitmap to be converted to padded binary data
     * @param threshold   A threshold for color to black or white, [0,255], higher number = darker
     * @return A padded image binary data    (byte [])
     */
    public Data_binaryImageBitPadded padToBinaryBitData(Bitmap bmpOriginal, boolean bInvertValue, int threshold) {
        int height = bmpOriginal.getHeight();
        int width = bmpOriginal.getWidth();

        int len_data = (int) Math.ceil((width * height) / 8.0);
        byte[] paddedData = new byte[len_data];

        byte val = 0;
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                int pos_byte = (int) Math.floor(count / 8.0);
                int pos_bit = (count % 8);

                int pixel = bmpOriginal.getPixel(x, y);

                int red = Color.red(pixel);

                if (threshold <= 0) {
                    val = 1;//all white, paper white
                } else if (threshold >= 255) {
                    val = 0;//all black, paper black
                } else {
                    val = (red <= threshold) ? (byte) 0 : (byte) 1;
                }

                if (bInvertValue) {
                    val = (byte) (val ^ (byte) 0x01);
                }

                // ORs into a zero-filled array, so each bit is written exactly once.
                paddedData[pos_byte] |= (byte) (val << pos_bit);

                count++;
            }
        }

        Data_binaryImageBitPadded dataBinaryImageBitPadded = new Data_binaryImageBitPadded();
        dataBinaryImageBitPadded.m_width = width;
        dataBinaryImageBitPadded.m_height = height;
        dataBinaryImageBitPadded.m_data = paddedData;

        return dataBinaryImageBitPadded;
    }
}
