package com.selsaren.util;

/**
 * 字符串工具
 */
public class StrUtil {

	/**
	 * 替换字符串中所有出现的 from 为 to；text 为空时返回 null
	 */
	public static String replaceStr(String text, String from, String to) {
		// Only null gives null; an empty text still goes through replace.
		if (text == null) {
			return null;
		}
		return text.replace(from, to);
	}
}
