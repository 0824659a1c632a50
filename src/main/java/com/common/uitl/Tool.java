package com.common.uitl;

public class Tool {

	/**
	 * Splits a colour into {red, green, blue}, each 0..255.
	 */
	public static int[] getRGB(int color) {
		return new int[]{(color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff};
	}
}
