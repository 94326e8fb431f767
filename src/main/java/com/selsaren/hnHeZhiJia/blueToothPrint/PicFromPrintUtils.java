/*
 * Builds ESC/POS raster data from a bitmap as an array of commands to send in order. The first
 * entry sets the line spacing, each middle entry prints one 24-dot band, and the last entry resets
 * the spacing. Each band packs 24 vertical dots per column into 3 bytes.
 */
package com.selsaren.hnHeZhiJia.blueToothPrint;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图片转 ESC/POS 位图打印数据
 */
public class PicFromPrintUtils {

	/**
	 * 把图片转成 24 点双密度位图行（ESC * 33），深色像素打印。
	 * 第一行设行距为 24 点使各行相接，最后一行恢复默认行距。
	 */
	public static byte[][] draw2PxPoint(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Rounds up: a 50-pixel-high image gives (50 + 23) / 24 = 3 bands, and rows past the
		// height stay blank.
		int bands = (height + 23) / 24;
		byte[][] data = new byte[bands + 2][];
		data[0] = new byte[] { 0x1B, 0x33, 24 };
		for (int band = 0; band < bands; band++) {
			byte[] row = new byte[5 + width * 3 + 1];
			row[0] = 0x1B;
			row[1] = 0x2A;
			row[2] = 33;
			// The width is sent low byte first: 384 gives 128 and then 1.
			row[3] = (byte) (width % 256);
			row[4] = (byte) (width / 256);
			for (int x = 0; x < width; x++) {
				for (int dot = 0; dot < 24; dot++) {
					int y = band * 24 + dot;
					if (y < height && isDark(bitmap.getPixel(x, y))) {
						// Dot 10 lands in byte 1 of its column with mask 0x80 >> 2 = 0x20, so the
						// top dot takes the high bit.
						row[5 + x * 3 + dot / 8] |= (byte) (0x80 >> (dot % 8));
					}
				}
			}
			row[row.length - 1] = 0x0A;
			data[band + 1] = row;
		}
		data[bands + 1] = new byte[] { 0x1B, 0x32 };
		return data;
	}

	private static boolean isDark(int pixel) {
		int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
		// Pixels under half opacity print as blank whatever their colour.
		return Color.alpha(pixel) >= 128 && gray < 128;
	}
}
