/*
 * Keeps up to maxPoolSize spare objects of one class for reuse. obtain hands back the most
 * recently recycled object, or a new reflective instance when the pool is empty. recycle stores
 * returned objects until the cap is reached. Both lock on the list, so threads may share one pool.
 */
package com.zalrevio.liblecheng.device.event;

import java.util.ArrayList;
import java.util.List;

public class DefaultCachePool<T> implements ICachePool<T>{

    private static final int DEFAULT_MAX_POOL_SIZE = 1000;

    private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;

    private final List<T> cachePool = new ArrayList<T>();

    private Class<T> cls;

    public DefaultCachePool(Class<T> cls, int maxPoolSize){
        // The value given here replaces the default of 1000.
        this.maxPoolSize = maxPoolSize;
        this.cls = cls;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T obtain(){
        synchronized (cachePool){
            int size = cachePool.size();
            if (size > 0) return cachePool.remove(size - 1);
        }
        try
        {
            // Needs an accessible no-argument constructor; if creation fails, the caller gets
            // null.
            return cls.newInstance();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public void recycle(T t){
        synchronized (cachePool){
            // Objects past the cap are dropped, and stored objects are kept as given, without any
            // reset.
            if (cachePool.size() < maxPoolSize) cachePool.add(t);
        }
    }
}
