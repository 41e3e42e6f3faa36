/*
 * Replacement for SmartImagePicker's listener (see ImagePicker): hands the picked image on.
 */
package com.myhexaville.smartimagepicker;

import android.net.Uri;

public interface OnImagePickedListener {
    void onImagePicked(Uri imageUri);
}
