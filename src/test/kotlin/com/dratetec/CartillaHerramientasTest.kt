/*
 * Robolectric Compose tests of the tools screen. They cover the eye chart's slider, guides toggle,
 * reset and full-screen mode; the manual entry on the "Distancia pupilar" tab; the face callback's
 * measurement from eye landmarks; and the frame try-on overlay. UI tests host the screen inside
 * MainActivity by replacing its content, after the backend and startup-provider rules have run.
 * The overlay test skips the UI: lenses() draws the overlay into a recording canvas and compares
 * lens outlines point by point, so shape and lens width must each change the drawn geometry.
 */
package com.dratetec

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas as ComposeCanvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w400dp-h800dp-xhdpi")
class CartillaHerramientasTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val providers = StartupProvidersRule()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The tools screen as the dashboard's "herramientas" route shows it. */
    private fun openTools() = rule.runOnUiThread { rule.activity.setContent { CartillaHerramientasScreen(onBack = {}) } }

    /**
     * Matches the slider by its exact current value and range, so this finder only holds while the
     * slider stands at value.
     */
    private fun slider(value: Float, range: ClosedFloatingPointRange<Float>) =
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(value, range)))

    @Test
    fun chartDistanceAndGuidesChangeWhatItShowsAndResetRestoresThem() {
        openTools()
        // Reads the font size the "E" was laid out with, through the text-layout semantics action.
        // single() fails unless exactly one layout comes back.
        fun letterSize(): Float {
            val layouts = mutableListOf<TextLayoutResult>()
            rule.onNodeWithText("E").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            return layouts.single().layoutInput.style.fontSize.value
        }
        val start = letterSize()
        // Moving the slider from 50 to 100, the top of its 25..100 range, doubles the letter size.
        // The check allows a 1% tolerance.
        slider(50f, 25f..100f).performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        assertEquals(start * 2, letterSize(), start / 100)
        rule.onNodeWithText("20/200").assertExists()
        // Turning guides off flips the button to "Guías OFF" and removes the "20/200" text.
        rule.onNodeWithText("Guías ON").performClick()
        rule.onNodeWithText("Guías OFF").assertExists()
        rule.onNodeWithText("20/200").assertDoesNotExist()

        // Reset restores the starting size, turns guides back on and brings back the "20/200"
        // text.
        rule.onNodeWithText("Restablecer").performClick()
        assertEquals(start, letterSize(), start / 100)
        rule.onNodeWithText("Guías ON").assertExists()
        rule.onNodeWithText("20/200").assertExists()

        // Full screen hides the "Herramientas" text but keeps the chart letter; "Cerrar" brings
        // the normal view back.
        rule.onNodeWithText("Pantalla completa").performScrollTo().performClick()
        rule.onNodeWithText("Herramientas").assertDoesNotExist()
        rule.onNodeWithText("E").assertExists()
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNodeWithText("Herramientas").assertExists()
    }

    @Test
    fun manualPdOf31And32ShowsTheBinocular63() {
        // With the camera permission granted, the tab goes past the permission step to its face
        // guide text.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openTools()
        rule.onNodeWithText("Distancia pupilar").performClick()
        // No camera here: the preview stays empty and no reading comes.
        rule.onNodeWithText("Centre el rostro en la guía.").assertExists()
        // Only the left half is typed. With the right half at 31, as the test's name has it, the
        // binocular estimate is 31 + 32 = 63.0 mm.
        rule.onNodeWithText("Semidistancia izquierda OI (mm)").performTextReplacement("32")
        rule.onNodeWithText("DP binocular estimada: 63.0 mm").assertExists()
        // Leaving the tab releases the camera.
        rule.onNodeWithText("Cartilla").performSemanticsAction(SemanticsActions.OnClick)
        // The guides button showing again confirms the chart tab is back.
        rule.onNodeWithText("Guías ON").assertExists()
    }

    @Test
    fun faceCallbackMeasuresTheLargestFaceOrReportsSinRostro() {
        var result: PdCameraResult? = null
        // The reference width is 140 mm, the executor lambda runs each task on the calling thread,
        // and every result is stored in result.
        val callback = PdCameraFaceCallback(140f, { it.run() }) { result = it }
        // An empty face list yields a not-detected result labelled "Sin rostro".
        callback(emptyList())
        assertEquals("Sin rostro", result!!.label)
        assertFalse(result!!.detected)

        fun face(box: Rect, rightEyeX: Float, leftEyeX: Float) = Face(
            box, listOf(FaceLandmark(FaceLandmark.RIGHT_EYE, PointF(rightEyeX, 30f)), FaceLandmark(FaceLandmark.LEFT_EYE, PointF(leftEyeX, 30f)))
        )
        // The 70×90 box is larger than the 10×10 one, so only its eyes should be measured.
        callback(listOf(face(Rect(0, 0, 10, 10), 2f, 8f), face(Rect(100, 0, 170, 90), 120f, 151f)))
        // 70 px stand for the 140 mm reference, 2 mm a pixel; the face's centre line is x = 135.
        assertTrue(result!!.detected)
        // The eyes at x 120 and 151 are 31 px apart, which is 62 mm. From the centre line at 135,
        // the right eye is 15 px away (30 mm) and the left eye 16 px away (32 mm).
        assertEquals(62f, result!!.pdMm, 0.01f)
        assertEquals(30f, result!!.odMm, 0.01f)
        assertEquals(32f, result!!.oiMm, 0.01f)
    }

    /** The lens outlines the try-on overlay draws (the frame's dark stroke), each as points along it. */
    private fun lenses(shape: FrameShape, lensWidth: Float): List<List<Float>> {
        val outlines = mutableListOf<List<Float>>()
        // Every path drawn on this canvas is swallowed; only those in the frame's dark colour are
        // kept. Path.approximate flattens each kept path to fraction, x, y triples within 0.5 px.
        // Other draw calls still reach the bitmap.
        val recorder = object : Canvas(Bitmap.createBitmap(280, 370, Bitmap.Config.ARGB_8888)) {
            override fun drawPath(path: Path, paint: Paint) {
                if (paint.color == 0xFF1C1C1E.toInt()) outlines += path.approximate(0.5f).toList()
            }
        }
        // Density 1 makes drawn pixels equal the given sizes. The other numeric arguments stay
        // fixed, so shape and lens width are the only inputs that vary.
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, ComposeCanvas(recorder), Size(280f, 370f)) {
            ArmazonCameraPhotoCardFrameOverlay(shape, lensWidth, 40f, 18f, 62f, 1f, 0f)(this)
        }
        return outlines
    }

    @Test
    fun frameShapeAndSizesChangeTheTryOnDrawing() {
        openTools()
        rule.onNodeWithText("Armazones").performClick()
        // Without a camera permission, choosing "Aviador" selects its chip while the tab asks to
        // authorise the camera.
        rule.onNodeWithText("Aviador").performScrollTo().performClick().assertIsSelected()
        rule.onNodeWithText("Autorizar cámara").assertExists()

        val rectangular = lenses(FrameShape.RECTANGULAR, 52f)
        // The rectangular shape yields two outlines, one per lens.
        assertEquals(2, rectangular.size)
        // drop(1) skips the first enum entry, so the comparison relies on RECTANGULAR being
        // declared first. The shape's name labels any failure.
        FrameShape.entries.drop(1).forEach { assertNotEquals(it.name, rectangular, lenses(it, 52f)) }
        // A wider lens, 60 against 52, must change the outlines as well.
        assertNotEquals(rectangular, lenses(FrameShape.RECTANGULAR, 60f))
    }
}
