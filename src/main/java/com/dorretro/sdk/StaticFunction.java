package com.dorretro.sdk;

class StaticFunction {

	/**
	 * Returns -1 where the text is not an integer, which callers read as "no value".
	 */
	static int parseInteger(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
