/*
 * Turns a handler message into a Throwable that carries the error description of its
 * BusinessException.
 */
package com.zalrevio.liblecheng.businesstip;

import android.os.Message;

import com.zalrevio.liblecheng.device.mobilecommon.AppConsume.BusinessException;

/**
 * 错误码处理
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class BusinessErrorTip {

	private BusinessErrorTip() {
	}

	// Returns the Throwable without throwing it. If msg.obj is null or of another type, the
	// description comes from a new BusinessException.
	public static Throwable throwError(Message msg) {
		BusinessException exception = new BusinessException();
		if (msg.obj != null && msg.obj instanceof BusinessException) {
			exception = (BusinessException) msg.obj;
		}
		return new Throwable(exception.errorDescription);
	}
}
