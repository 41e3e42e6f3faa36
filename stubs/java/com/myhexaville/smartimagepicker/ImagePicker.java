/*
 * Working replacement for the SmartImagePicker library, which is not served: it asks for the camera
 * permission when the camera is offered, starts the system's chooser for an image (with the camera
 * among the choices when asked) and hands the picked image's Uri to the listener. A camera shot
 * comes back as a bitmap, which is kept in the cache folder and handed on as a file Uri.
 */
package com.myhexaville.smartimagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePicker {
    private static final int PICK = 9361, PERMISSION = 9362;
    private final Activity activity;
    private final Fragment fragment;
    private final OnImagePickedListener listener;
    private boolean withCamera;

    public ImagePicker(Activity activity, Fragment fragment, OnImagePickedListener listener) {
        this.activity = activity;
        this.fragment = fragment;
        this.listener = listener;
    }

    public void choosePicture(boolean withCamera) {
        this.withCamera = withCamera;
        if (withCamera && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (fragment != null) {
                fragment.requestPermissions(permissions, PERMISSION);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, PERMISSION);
            }
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, "Select a picture");
        if (withCamera) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        if (fragment != null) {
            fragment.startActivityForResult(chooser, PICK);
        } else {
            activity.startActivityForResult(chooser, PICK);
        }
    }

    /** Without the camera permission, the chooser opens with the gallery alone. */
    public void handlePermission(int requestCode, int[] grantResults) {
        if (requestCode == PERMISSION) {
            choosePicture(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public void handleActivityResult(int resultCode, int requestCode, Intent data) {
        if (requestCode != PICK || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        Object shot = data.getExtras() == null ? null : data.getExtras().get("data");
        if (uri == null && shot instanceof Bitmap) {
            File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                ((Bitmap) shot).compress(Bitmap.CompressFormat.JPEG, 90, out);
                uri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (uri != null) {
            listener.onImagePicked(uri);
        }
    }
}
