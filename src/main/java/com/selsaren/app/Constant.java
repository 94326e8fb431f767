package com.selsaren.app;

/**
 * 应用常量
 */
public class Constant {
	/** 更新服务器地址（本机的更新服务，见 README） */
	public static final String UPDATE_SERVER_URL = "http://localhost:8089/";
	/** 服务器上的安装包文件名 */
	public static final String UPDATE_SERVER_APK_FILE_NAME = "hnHeZhiJia.apk";
}
