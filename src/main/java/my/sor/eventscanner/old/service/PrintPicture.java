/*
 * Builds the raster command in one pass: an eight-byte header, then one bit per dot, eight dots to
 * a byte, with rows running top to bottom.
 */
package my.sor.eventscanner.old.service;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into an ESC/POS raster image command (GS v 0).
 */
public class PrintPicture {

    /**
     * Scales the bitmap to width dots, keeping its aspect, and makes it black and white: a pixel
     * darker than mid grey prints. mode is the GS v 0 mode byte (0 normal, 1 double width, 2
     * double height, 3 both).
     */
    public static byte[] POS_PrintBMP(Bitmap bmp, int width, int mode) {
        // The height keeps the aspect: a 200×100 bitmap at width 384 gives 192 rows. Math.max
        // keeps at least one row for a very flat image.
        int height = Math.max(1, bmp.getHeight() * width / bmp.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
        // Rows are padded to whole bytes, so width 380 also needs 48 bytes, with the last four
        // bits left blank.
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        // The byte count per row and the row count are both written low byte first.
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = scaled.getPixel(x, y);
                // A weighted grey: the colour (100, 150, 200) gives 140, which is not below 128,
                // so that dot stays blank. Mostly transparent pixels never print.
                int grey = (Color.red(px) * 299 + Color.green(px) * 587 + Color.blue(px) * 114) / 1000;
                if (Color.alpha(px) > 127 && grey < 128) {
                    // The leftmost dot is the high bit, so x = 10 sets 0x20 in the row's second
                    // byte.
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
