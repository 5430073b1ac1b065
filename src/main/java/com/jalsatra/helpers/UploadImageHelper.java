package com.jalsatra.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.ralvovio.framework.FD;
import com.jalsatra.Config;
import com.jalsatra.R;

import java.io.File;
import java.io.IOException;

/**
 * mCurrentPhotoFile is the camera's output file, kept between launching the intent and handling
 * its result.
 */
public class UploadImageHelper {

    /**
     * Non-null only after a camera launch. A gallery pick and reset clear it, so the result file
     * then comes from the returned URI.
     */
    private static File mCurrentPhotoFile;


    public static void dispatchTakePictureIntent(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ImageDialogTheme);
        builder.setTitle(R.string.select_provider);
        // Index 0 opens the camera; any other choice opens the gallery.
        builder.setItems(new CharSequence[]{"Camera", "Gallery"}, (dialog, which) -> {
            if (which == 0) {
                takePhoto(activity, requestCode);
            } else {
                fromGallery(activity, requestCode);
            }
        });
        builder.show();
    }

    public static File getCurrentPhotoFile(Activity activity, Intent data) {
        // A cached file wins over the result data. reset must therefore run before the next pick,
        // or the previous file is returned again. When no file is cached, data.getData() must be
        // non-null.
        // A pick whose path cannot be read gives null.
        if (mCurrentPhotoFile == null) {
            String path = UploadImageHelper.getRealPathFromURI(activity, data.getData());
            if (path != null) mCurrentPhotoFile = new File(path);
        }
        return mCurrentPhotoFile;
    }

    protected static void takePhoto(Activity activity, int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app nothing is launched, and mCurrentPhotoFile keeps its previous
        // value.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = FD.createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                FD.toast(R.string.capture_image_error);
                mCurrentPhotoFile = null;
                return;
            }
            // The camera writes the full-size image straight to this file. The authority string
            // must match the FileProvider declared for the app.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.jalsatra.fileprovider", photoFile));
            activity.startActivityForResult(takePictureIntent, requestCode);
            mCurrentPhotoFile = photoFile;
        }
    }


    protected static void fromGallery(Activity activity, int requestCode) {
        // take the image from the gallery
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        activity.startActivityForResult(i, requestCode);
        mCurrentPhotoFile = null;
    }

    public static Bitmap getPic(String currentPhotoPath, int dimen) {
        // Target size from the dimension resource
        int targetW = (int) Config.getDimen(dimen);
        int targetH = (int) Config.getDimen(dimen);

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
        try {
            // If EXIF cannot be read, the unrotated bitmap is returned.
            bitmap = rotateImageIfRequired(bitmap, Uri.fromFile(new File(currentPhotoPath)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;


    }

    /**
     * Only the 90, 180 and 270 degree orientations are applied; every other tag returns the bitmap
     * unchanged.
     */
    private static Bitmap rotateImageIfRequired(Bitmap bitmap, Uri imageUri) throws IOException {
        ExifInterface ei = new ExifInterface(imageUri.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);

            default:
                return bitmap;
        }
    }

    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        // The input bitmap is recycled, so callers must use only the returned bitmap.
        source.recycle();
        return rotatedBitmap;
    }

    /**
     * Returns null when the query yields no row. The URI has to expose the media DATA column.
     */
    public static String getRealPathFromURI(Context context, Uri contentURI) {
        String result;
        Cursor cursor = context.getContentResolver().query(contentURI, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
        } else {
            result = null;
        }
        cursor.close();
        return result;
    }

    /**
     * Checks if the app has permission to read and write device storage
     * If the app does not have permission then the user will be prompted to grant permissions
     */
    public static boolean permissions(Activity activity) {
        int permissionWrite = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both permissions must be granted. Otherwise both are requested and false is returned;
        // the user's answer arrives later with REQUEST_EXTERNAL_STORAGE as the request code.
        if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }
        return true;
    }

    /**
     * Request code for permissions
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Permissions required to read and write to storage.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Clears the cached file so the next getCurrentPhotoFile resolves from the new result data.
     */
    public static void reset() {
        mCurrentPhotoFile = null;
    }
}
