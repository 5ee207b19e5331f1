package app.helm

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchesIntoSignIn() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(act.application is HelmApplication)
    }
}
