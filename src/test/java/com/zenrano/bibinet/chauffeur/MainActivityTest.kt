/*
 * Checks that MainActivity can be built and driven to the RESUMED stage under Robolectric, and
 * that it runs under the expected application package name.
 */
package com.zenrano.bibinet.chauffeur

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsFromTheManifest() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        assertEquals(Stage.RESUMED, monitor.getLifecycleStageOf(activity))
        assertEquals("com.zenrano.bibinet.chauffeur", activity.packageName)
    }
}
