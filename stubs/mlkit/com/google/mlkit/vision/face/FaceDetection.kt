// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry this build reaches
// serves. It holds only the classes and members the app calls. Face detection needs the device's camera frames
// and Google's model, neither of which is here: the detector finds no face.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setLandmarkMode(landmarkMode: Int): Builder = this
        fun build(): FaceDetectorOptions = FaceDetectorOptions()
    }

    companion object {
        const val LANDMARK_MODE_ALL = 2
    }
}

class FaceDetector : Closeable {
    /** Finds no face in any image. */
    fun process(image: InputImage): Task<List<Face>> = Task(emptyList())

    override fun close() {}
}

class Face(val boundingBox: Rect, private val landmarks: List<FaceLandmark>) {
    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == landmarkType }
}

class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
    }
}
