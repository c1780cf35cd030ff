/*
 * Checks that CacheStore's put takes a lifetime in seconds: the entry reads back at once and is
 * null once that time has passed.
 */
package com.brinonia.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheStoreTest {
    @Test
    fun forgetsAnEntryAfterItsLifetime() {
        val cache = CacheStore.getInstance(RuntimeEnvironment.getApplication())
        cache.put("k", "v", 1)
        assertEquals("v", cache["k"])
        // 1100 ms leaves 100 ms of margin past the one-second lifetime.
        Thread.sleep(1100)
        assertNull(cache["k"])
    }
}
