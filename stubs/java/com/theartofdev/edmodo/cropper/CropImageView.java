// Stand-in for CropImageView (com.theartofdev.edmodo.cropper): only its two option enums are used
// by the app, to configure CropImage.activity().
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE, OVAL }
}
