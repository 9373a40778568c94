/*
 * Error-code constants offset from a base of 0, so BEC_COMMON_UNKNOWN is 1; the class cannot be
 * instantiated.
 */
package com.zalrevio.liblecheng.businesstip;

/**
 * 异常类型基值
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public class BusinessErrorCode {

	private static final int BEC_COMMON_BASE = 0;

	public static final int BEC_COMMON_UNKNOWN = BEC_COMMON_BASE + 1;// 未知错误

	private BusinessErrorCode() {
	}

}
