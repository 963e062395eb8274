/*
 * Click action that takes the photo when permission is held and otherwise asks for it.
 */
package com.dratetec

class ArmazonCameraPhotoCardPhotoAction(
    private val hasPermission: Boolean,
    private val onTakePhoto: () -> Unit,
    private val onRequestPermission: () -> Unit
) : Function0<Unit> {
    /**
     * hasPermission is fixed at construction, so a later grant needs a new instance.
     */
    override operator fun invoke() {
        if (hasPermission) onTakePhoto() else onRequestPermission()
    }
}
