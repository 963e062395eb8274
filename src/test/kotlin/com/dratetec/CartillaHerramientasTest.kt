package com.dratetec

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    private fun slider(value: Float, range: ClosedFloatingPointRange<Float>) =
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(value, range)))

    @Test
    fun chartDistanceAndGuidesChangeWhatItShowsAndResetRestoresThem() {
        openTools()
        fun letterHeight() = rule.onNodeWithText("E").fetchSemanticsNode().size.height
        val start = letterHeight()
        slider(50f, 25f..100f).performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        assertTrue(letterHeight() > start * 1.8)
        rule.onNodeWithText("20/200").assertExists()
        rule.onNodeWithText("Guías ON").performClick()
        rule.onNodeWithText("Guías OFF").assertExists()
        rule.onNodeWithText("20/200").assertDoesNotExist()

        rule.onNodeWithText("Restablecer").performClick()
        assertEquals(start, letterHeight())
        rule.onNodeWithText("Guías ON").assertExists()
        rule.onNodeWithText("20/200").assertExists()

        rule.onNodeWithText("Pantalla completa").performScrollTo().performClick()
        rule.onNodeWithText("Herramientas").assertDoesNotExist()
        rule.onNodeWithText("E").assertExists()
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNodeWithText("Herramientas").assertExists()
    }

    @Test
    fun manualPdOf31And32ShowsTheBinocular63() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openTools()
        rule.onNodeWithText("Distancia pupilar").performClick()
        // No camera here: the preview stays empty and no reading comes.
        rule.onNodeWithText("Centre el rostro en la guía.").assertExists()
        rule.onNodeWithText("Semidistancia izquierda OI (mm)").performTextReplacement("32")
        rule.onNodeWithText("DP binocular estimada: 63.0 mm").assertExists()
        // Leaving the tab releases the camera.
        rule.onNodeWithText("Cartilla").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Guías ON").assertExists()
    }

    @Test
    fun faceCallbackMeasuresTheLargestFaceOrReportsSinRostro() {
        var result: PdCameraResult? = null
        val callback = PdCameraFaceCallback(140f, { it.run() }) { result = it }
        callback(emptyList())
        assertEquals("Sin rostro", result!!.label)
        assertFalse(result!!.detected)

        fun face(box: Rect, rightEyeX: Float, leftEyeX: Float) = Face(
            box, listOf(FaceLandmark(FaceLandmark.RIGHT_EYE, PointF(rightEyeX, 30f)), FaceLandmark(FaceLandmark.LEFT_EYE, PointF(leftEyeX, 30f)))
        )
        callback(listOf(face(Rect(0, 0, 10, 10), 2f, 8f), face(Rect(100, 0, 170, 90), 120f, 151f)))
        // 70 px stand for the 140 mm reference, 2 mm a pixel; the face's centre line is x = 135.
        assertTrue(result!!.detected)
        assertEquals(62f, result!!.pdMm, 0.01f)
        assertEquals(30f, result!!.odMm, 0.01f)
        assertEquals(32f, result!!.oiMm, 0.01f)
    }

    @Test
    fun frameShapeAndSizesChangeTheTryOnDrawing() {
        openTools()
        rule.onNodeWithText("Armazones").performClick()
        fun drawing(): Bitmap {
            val card = rule.onNodeWithTag("tryOn").performScrollTo().fetchSemanticsNode().boundsInWindow
            val view = rule.activity.window.decorView.rootView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            return Bitmap.createBitmap(screen, card.left.toInt(), card.top.toInt(), card.width.toInt(), card.height.toInt())
        }
        val rectangular = drawing()
        rule.onNodeWithText("Aviador").performScrollTo().performClick()
        val aviator = drawing()
        assertFalse(rectangular.sameAs(aviator))
        slider(52f, 40f..62f).performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        assertFalse(aviator.sameAs(drawing()))
    }
}
