/*
 * Robolectric tests for two helpers. One checks DefaultCachePool's reuse order and capacity; the
 * other checks that BusinessErrorTip.throwError turns a Message carrying a business exception into
 * an exception with the same description.
 */
package com.zalrevio.liblecheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Message;

import com.zalrevio.liblecheng.businesstip.BusinessErrorCode;
import com.zalrevio.liblecheng.businesstip.BusinessErrorTip;
import com.zalrevio.liblecheng.device.event.DefaultCachePool;
import com.zalrevio.liblecheng.device.mobilecommon.AppConsume;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeChengHelpersTest {

    @Test
    public void cachePoolReusesNewestFirstUpToItsSize() {
        // A pool of StringBuilder with room for one; obtain on an empty pool yields a new builder,
        // so first and second differ.
        DefaultCachePool<StringBuilder> pool = new DefaultCachePool<>(StringBuilder.class, 1);
        StringBuilder first = pool.obtain();
        StringBuilder second = pool.obtain();
        assertNotSame(first, second);
        pool.recycle(first);
        pool.recycle(second);
        // With room for one, the pool keeps the first recycled builder; when second is recycled
        // the pool is already full, so obtain hands back first.
        assertSame(first, pool.obtain());
        // The pool is empty again, so this obtain gives a builder that is neither of the recycled
        // ones.
        StringBuilder fresh = pool.obtain();
        assertNotSame(first, fresh);
        assertNotSame(second, fresh);
    }

    @Test
    public void throwErrorCarriesTheBusinessDescription() {
        Message msg = Message.obtain();
        // This description is the text throwError is expected to carry over as the message of the
        // exception it returns.
        msg.obj = new AppConsume.BusinessException(BusinessErrorCode.BEC_COMMON_UNKNOWN, "token expired");
        assertEquals("token expired", BusinessErrorTip.throwError(msg).getMessage());
    }
}
