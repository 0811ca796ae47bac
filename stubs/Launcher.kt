// Stand-in for a phone's launcher and screen, for the start command in README.md: runs the app
// under Robolectric with both server stand-ins on 127.0.0.1, sends the MAIN/LAUNCHER intent,
// builds each activity the app starts in turn, then prints the texts on screen and writes
// target/screen.png.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.stroymat.AppTest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher : AppTest() {
    /** AppTest has already started both stand-ins and pointed the app at them. */
    @Test
    fun start() {
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(intent!!, 0).single().activityInfo
        intent.setClassName(launcher.packageName, launcher.name)
        var activity: Activity? = null
        while (intent != null) {
            activity = open(intent)
            shadowOf(Looper.getMainLooper()).idle()
            intent = started(activity)
        }
        val screen = activity!!.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(screen)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = if (view is EditText && view.text.isEmpty()) "[${view.hint ?: ""}]" else view.text
            if (text.isNotBlank()) println("  $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
