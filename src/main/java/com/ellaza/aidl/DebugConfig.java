/*
 * Holds the one global switch that turns the service's logging on.
 */
package com.ellaza.aidl;

/**
 * 调试开关，打开后服务输出日志
 * */
public class DebugConfig {
	public static boolean debug = false;
}
