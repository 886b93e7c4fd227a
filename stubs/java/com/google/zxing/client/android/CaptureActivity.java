/*
 * Stand-in for com.google.zxing.client.android.CaptureActivity from the zxing Android app
 * ("Barcode Scanner"), which no registry here serves.
 *
 * The real activity scans with the camera. The camera is a device this stand-in does not drive:
 * it decodes a still image instead, given as the starting intent's data Uri (anything
 * ContentResolver.openInputStream can open: content://, file://, android.resource://). The image
 * is decoded with zxing core on a worker thread, and then handleDecode(result, bitmap, 1f) is
 * called on the UI thread. When the intent has no image, or no barcode is found in it, the
 * activity shows a short message and finishes with RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    private static final String TAG = "CaptureActivity";

    /** Longest side the image is scaled down to before decoding. */
    private static final int MAX_IMAGE_SIDE = 2048;

    public CaptureActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Re-created (for example after a rotation): the first instance already decoded.
            return;
        }
        Uri image = getIntent() == null ? null : getIntent().getData();
        if (image == null) {
            giveUp("No image to scan");
        } else {
            decodeInBackground(image);
        }
    }

    /**
     * Called on the UI thread with the decoded barcode and the image it was found in. By default
     * it returns the text to the caller, as zxing's scan intent does ("SCAN_RESULT",
     * "SCAN_RESULT_FORMAT"), and finishes.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        // This stub always returns the result and finishes; the real activity does so only when
        // started by the scan intent, and adds more extras than text and format.
        Intent result = new Intent()
                .putExtra("SCAN_RESULT", rawResult.getText())
                .putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        setResult(RESULT_OK, result);
        finish();
    }

    private void decodeInBackground(final Uri image) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Result result = null;
                try {
                    bitmap = loadBitmap(image);
                    if (bitmap != null) {
                        result = decode(bitmap);
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Cannot read " + image, e);
                }
                final Bitmap decodedBitmap = bitmap;
                final Result decoded = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (decoded != null) {
                            handleDecode(decoded, decodedBitmap, 1f);
                        } else {
                            giveUp("No barcode found in the image");
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private void giveUp(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Reads the image, scaled down by a power of two to at most MAX_IMAGE_SIDE per side. */
    private Bitmap loadBitmap(Uri image) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(image)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > MAX_IMAGE_SIDE
                || bounds.outHeight / options.inSampleSize > MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(image)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Finds a barcode (of any format zxing core reads) in the bitmap, or returns null. */
    private static Result decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        // The real activity limits formats to those its intent or settings ask for; this stub
        // tries every format.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // Try again with the other binarizer, which copes better with some evenly lit images.
        } finally {
            reader.reset();
        }
        try {
            return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
