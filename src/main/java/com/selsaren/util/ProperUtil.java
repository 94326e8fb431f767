/*
 * Keeps string settings in a properties file at the external storage root. Each get reloads the
 * file, and each set reloads it and then rewrites every key.
 */
package com.selsaren.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 应用配置：保存在外部存储的 properties 文件中，无需 Context 即可读写
 */
public class ProperUtil {
	private static final String CONFIG_FILE = "hnHeZhiJia.properties";

	private static File configFile() {
		return new File(Environment.getExternalStorageDirectory(), CONFIG_FILE);
	}

	private static Properties load() {
		Properties props = new Properties();
		File file = configFile();
		// With no file, an empty set is used, so a first get returns "".
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// Read errors are printed, and the keys loaded so far are used.
				e.printStackTrace();
			}
		}
		return props;
	}

	/**
	 * 读取配置项，不存在时返回 ""
	 */
	public static String getConfigProperties(String key) {
		return load().getProperty(key, "");
	}

	/**
	 * 保存配置项
	 */
	public static void setConfigProperties(String key, String value) throws IOException {
		Properties props = load();
		props.setProperty(key, value);
		// Opening the stream empties the file before store writes all keys; an IOException reaches
		// the caller.
		try (OutputStream out = new FileOutputStream(configFile())) {
			props.store(out, null);
		}
	}
}
