/*
 * Declares one check of whether a view is still active.
 */
package com.zalrevio.liblecheng.device.base;

public interface IBaseView {

	/**
	 * 查看View 是否是活动的
	 */
	boolean isViewActive();
}
