package mvp.peekaboo.dev

import android.app.Activity
import android.os.Looper
import mvp.peekaboo.dev.controller.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command (not part of the test run): launches SplashActivity as the launcher
 * does, with the server stand-in running, and prints the screen that comes up and what it shows.
 * -Dstart.profile=ID:USERNAME stores that profile on the phone first.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println("Server stand-in on port ${server.port()}")
        System.getProperty("start.profile")?.split(":")?.let { storeOnPhone(it[0], it[1]) }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = nextStarted()!!
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Screen: ${screen.javaClass.simpleName}")
        println("Shows: " + shownTexts(screen.window.decorView).joinToString(" | "))
    }
}
