// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView, of which the app uses only the
// CropShape it passes to CropImage.ActivityBuilder.setCropShape (the stand-in has no crop view).
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {
    enum class CropShape { RECTANGLE, OVAL }
}
