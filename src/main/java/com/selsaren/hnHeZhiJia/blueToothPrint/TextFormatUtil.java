/*
 * Pads receipt text so each line fills LINE_WIDTH columns under the width rule. repeat fills a
 * column count with a pattern, and padTo appends spaces. The two- and three-column forms are built
 * on printTwoData.
 */
package com.selsaren.hnHeZhiJia.blueToothPrint;

/**
 * 小票排版：按打印机一行的宽度（58mm 纸 32 列，中文占两列）排列文字
 */
public class TextFormatUtil {
	/** 一行的列数 */
	public static final int LINE_WIDTH = 32;
	/** 三列排版时中间列的起始列 */
	public static final int MIDDLE_START = 16;

	/** 文字占的列数，中文等非 ASCII 字符占两列 */
	public static int width(String text) {
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			w += text.charAt(i) < 0x80 ? 1 : 2;
		}
		return w;
	}

	private static String repeat(String c, int columns) {
		StringBuilder sb = new StringBuilder();
		// Stops before a copy would overflow, so a two-column pattern in 31 columns gives 15
		// copies; an empty pattern has width 0 and gives "".
		for (int w = width(c); w > 0 && columns >= w; columns -= w) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** 在 text 后补空格到第 column 列，至少一个空格 */
	private static String padTo(String text, int column) {
		// The minimum of one space keeps columns apart, but text already past the column then
		// makes the line wider than LINE_WIDTH.
		return text + repeat(" ", Math.max(1, column - width(text)));
	}

	/** 一整行 c */
	public static String printAAAData(String c) {
		return repeat(c, LINE_WIDTH);
	}

	/** text 居中，两侧用 c 填满 */
	public static String printABAData(String c, String text) {
		// Text of width 10 gives 11 and 11; width 11 gives 10 on the left and 11 on the right.
		int left = (LINE_WIDTH - width(text)) / 2;
		int right = LINE_WIDTH - width(text) - left;
		return repeat(c, left) + text + repeat(c, right);
	}

	/** 两列：左边靠左，右边靠右 */
	public static String printTwoData(String left, String right) {
		return padTo(left, LINE_WIDTH - width(right)) + right;
	}

	/** 三列：左列靠左，中列从第 MIDDLE_START 列起，右列靠右 */
	public static String printThreeData(String left, String middle, String right) {
		return printTwoData(padTo(left, MIDDLE_START) + middle, right);
	}

	/** 三列：左列靠左，中列居中，右列靠右 */
	public static String printThreeMiddleData(String left, String middle, String right) {
		return printTwoData(padTo(left, (LINE_WIDTH - width(middle)) / 2) + middle, right);
	}
}
