/*
 * Renders the gradient view into a 100x100 bitmap and checks the colours of chosen pixels. The
 * draw helper gets the package's one view manager, creates a view, sets red then blue as its
 * colours, applies the named props it is given, lays the view out and draws it onto a fresh
 * bitmap. assertColor compares two colours channel by channel with a small tolerance. The first
 * test checks the default top-to-bottom direction, and the second checks that locations and points
 * move the gradient.
 */
package com.BV.LinearGradient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing write real pixels into the bitmap, which the tests then read
 * back with getPixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinearGradientViewTest {

    private fun draw(vararg props: Pair<String, Any>): Bitmap {
        val app = RuntimeEnvironment.getApplication()
        // single() throws unless the package creates exactly one view manager, so a second manager
        // would fail every test here.
        val manager = LinearGradientPackage().createViewManagers(ReactApplicationContext(app)).single() as LinearGradientManager
        val view = manager.createView(ThemedReactContext(ReactApplicationContext(app), app))
        // Each drawing starts red and ends blue, with the colour ints passed as doubles in the
        // array.
        manager.setColors(view, JavaOnlyArray.of(Color.RED.toDouble(), Color.BLUE.toDouble()))
        for ((name, value) in props) {
            // A prop name not listed below is ignored without error.
            when (name) {
                "locations" -> manager.setLocations(view, value as JavaOnlyArray)
                "startPoint" -> manager.setStartPosition(view, value as JavaOnlyArray)
                "endPoint" -> manager.setEndPosition(view, value as JavaOnlyArray)
            }
        }
        // The view is 100x100 only once it is laid out, matching the bitmap, so pixels 0 and 99
        // are its edges.
        view.layout(0, 0, 100, 100)
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun assertColor(expected: Int, actual: Int) {
        val channels = listOf(Color::alpha, Color::red, Color::green, Color::blue)
        // Each channel may differ by up to 7, so 0xFF against 0xF9 (a difference of 6) passes and
        // 0xF7 (a difference of 8) fails; the failure message is the actual colour in hex.
        assertTrue("${Integer.toHexString(actual)}", channels.all { Math.abs(it(expected) - it(actual)) < 8 })
    }

    @Test
    fun drawsItsColorsTopToBottom() {
        // With no points given, the gradient runs from the top edge (red) to the bottom edge
        // (blue) at any x.
        val bitmap = draw()

        assertColor(Color.RED, bitmap.getPixel(50, 0))
        assertColor(Color.BLUE, bitmap.getPixel(50, 99))
    }

    @Test
    fun locationsAndPointsPlaceTheGradient() {
        // The gradient now runs left to right, and with locations 0.5 and 1.0 red holds up to x=50
        // and fades to blue at x=99, so x=40 is red in every row.
        val bitmap = draw(
            "locations" to JavaOnlyArray.of(0.5, 1.0),
            "startPoint" to JavaOnlyArray.of(0.0, 0.0),
            "endPoint" to JavaOnlyArray.of(1.0, 0.0)
        )

        assertColor(Color.RED, bitmap.getPixel(40, 50))
        assertColor(Color.RED, bitmap.getPixel(40, 99))
        assertColor(Color.BLUE, bitmap.getPixel(99, 0))
    }
}
