/*
 * Starts MainActivity under Robolectric with native graphics on a 400 by 800 dp screen and lets it
 * run for about four seconds. It then writes the window's pixels to a PNG and prints every text
 * and content description in the Compose semantics tree. The environment is started and stopped by
 * hand in try/finally instead of as a rule, so the backend is stopped even if drawing fails.
 */
package cl.belmevio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs the app as Android would start it, with the backend stand-in,
 * then saves a screenshot and prints the texts on screen. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        val environment = AppEnvironment()
        environment.before()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Forty rounds of 100 ms looper time plus 100 ms of real sleep give about four seconds
            // on each clock. This lets both posted tasks and background work finish.
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val root = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, so this works only after setup()
            // has laid out the window.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
            println("Texts on screen:")
            findComposeRoot(root)?.semanticsOwner?.rootSemanticsNode?.let { printTexts(it) }
        } finally {
            environment.after()
        }
    }

    private fun findComposeRoot(view: View): ViewRootForTest? {
        // Searches depth-first and returns the first ViewRootForTest found, or null if no Compose
        // view is in the tree.
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findComposeRoot(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    private fun printTexts(node: SemanticsNode) {
        // Texts print plain and content descriptions in brackets, each parent before its children.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        node.children.forEach { printTexts(it) }
    }
}
