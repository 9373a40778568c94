/*
 * Contract for pools that hand out objects and take them back for reuse.
 */
package com.zalrevio.liblecheng.device.event;

public interface ICachePool<T>{
	T obtain();

	void recycle(T t);
}
