// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which no registry this build reaches serves;
// only the factory the app calls. The face detector stand-in reads nothing from it.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor() {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = InputImage()
    }
}
