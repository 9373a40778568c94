/*
 * Message-code constants counted from a base of 0: success is 1 and exception is 2; the class
 * cannot be instantiated.
 */
package com.zalrevio.liblecheng.businesstip;

/**
 * 消息代码基值
 *
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public class HandleMessageCode {

	private static final int HMC_EXCEPTION_BASE = 0;

	public static final int HMC_SUCCESS = HMC_EXCEPTION_BASE + 1;

	public static final int HMC_EXCEPTION = HMC_EXCEPTION_BASE + 2;

	private HandleMessageCode() {
	}

}
