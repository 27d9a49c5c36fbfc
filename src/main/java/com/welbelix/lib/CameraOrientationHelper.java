/*
 * Loads images from a file path or a content Uri, can shrink them to a pixel budget, and turns
 * them upright from their EXIF orientation tag. Each loader decodes the image, reads the
 * orientation with resolveBitmapOrientation, and passes the bitmap through applyOrientation, which
 * hands the actual rotation to rotateImage. The resize methods read the source more than once: a
 * bounds-only pass to learn the size, then a decode pass, and in the Uri version a third pass for
 * EXIF. The stream is reopened before each pass because each pass consumes it. A failure while
 * handling EXIF leaves the bitmap unrotated.
 */
package com.welbelix.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * retrieves a Bitmap's orientation
 */
public class CameraOrientationHelper {
	

	public static int resolveBitmapOrientation(File capturefile) throws IOException {
		ExifInterface exif = new ExifInterface(capturefile.getAbsolutePath());
		// A missing tag yields ORIENTATION_NORMAL, which applyOrientation leaves unrotated.
		return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
		// Only the three pure rotations are handled. Mirrored or transposed orientations, NORMAL
		// and undefined values fall to the default and return the same bitmap instance.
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

	/**
	 * Rotates a bitmap by the specified degree.
	 */
	private static Bitmap rotateImage(Bitmap bitmap, int degrees) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix mtx = new Matrix();
		mtx.postRotate(degrees);
		// With filtering on, the whole bitmap is redrawn through the matrix. For 90 and 270
		// degrees the result has its width and height swapped. The source bitmap is not recycled
		// here.
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static int resolveBitmapOrientation(InputStream in) throws IOException {
		// ExifInterface accepts an InputStream only from API 24 on. Older devices get 0, which
		// applyOrientation treats as no rotation.
		if (Build.VERSION.SDK_INT < 24)
			return 0;
		else {
			ExifInterface exif = new ExifInterface(in);
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
	}

	public static Bitmap getOrientationBitmap(String path, BitmapFactory.Options option) {
		Bitmap b = BitmapFactory.decodeFile(path, option);
		try {
			File file = new File(path);
			int orientation = resolveBitmapOrientation(file);
			// Any exception, including one from reading EXIF, is swallowed, and the bitmap is
			// returned as decoded, possibly unrotated.
			b = applyOrientation(b, orientation);
		} catch (Exception e) {
			//ignore.
		}
		return b;
	}

	public static Bitmap getOrientationBitmap(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
		try {
			// A failed decode returns null straight away without touching EXIF.
			if (b != null) {
				File file = new File(path);
				int orientation = resolveBitmapOrientation(file);
				b = applyOrientation(b, orientation);
			}
		} catch (Exception e) {

		}
		return b;
	}

	public static Bitmap resizeImage(Context context, Uri path, int max) {
		Bitmap resizedBitmap = null;
		InputStream input = null;
		try {
			input = context.getContentResolver().openInputStream(path);
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			onlyBoundsOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();
			int originalWidth = onlyBoundsOptions.outWidth;
			int originalHeight = onlyBoundsOptions.outHeight;

			int scale = 1;
			// Finds the smallest whole scale whose pixel count is at or below max. For example,
			// 4000x3000 with max 4,000,000 gives 12,000,000 at scale 1 and 3,000,000 at scale 2,
			// so the loop stops at 2.
			double pixels = (double)(originalWidth * originalHeight) * (1.0/Math.pow(scale, 2));
			while (pixels > max) {
				scale += 1;
				pixels = (double)(originalWidth * originalHeight) * (1.0/Math.pow(scale, 2));
			}

			input.close();
			input = context.getContentResolver().openInputStream(path);

			// scale stays 1 only when the image already fits, and then the image is decoded
			// unscaled.
			if (scale > 1) {
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

				// BitmapFactory rounds inSampleSize down to a power of two, so the decoded image
				// may be larger than width divided by scale.
				bitmapOptions.inSampleSize = scale;


				Bitmap sampledBitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
				// resize to desired dimensions
				int height = sampledBitmap.getHeight();
				int width = sampledBitmap.getWidth();

				// Solves x*y = max with x/y equal to the sampled aspect ratio. In the 4000x3000
				// example (sample size 1), y = sqrt(4,000,000 / 1.333) ≈ 1732 and x ≈ 2309, about
				// 4,000,000 pixels.
				Double y = Math.sqrt(max
					/ (((double) width) / height));
				Double x = (y / height) * width;

				resizedBitmap = Bitmap.createScaledBitmap(sampledBitmap, x.intValue(),
					y.intValue(), true);
				// createScaledBitmap may return its input when the size is unchanged, so the
				// sampled bitmap is recycled only if a new one was made.
				if (resizedBitmap != sampledBitmap) {
					sampledBitmap.recycle();
				}

				System.gc();
			} else {
				resizedBitmap = BitmapFactory.decodeStream(input);
			}
			input.close();

			input = context.getContentResolver().openInputStream(path);
			// The Uri is opened a third time because EXIF must be read from the start of the
			// stream.
			int orientation = resolveBitmapOrientation(input);
			input.close();
			resizedBitmap = applyOrientation(resizedBitmap, orientation);
		} catch (IOException e) {
			// On any I/O failure, including a Uri that cannot be opened, the method logs and
			// returns null.
			Log.e("resize", e.getMessage(), e);
			return null;
		}
		return resizedBitmap;
	}

	/**
	 * Follows the same sizing steps as the Uri version but reads EXIF from the file itself, so
	 * orientation works on any API level.
	 */
	public static Bitmap resizeImage(String path, int max) {
		Bitmap resizedBitmap = null;

		try {
			InputStream input = null;
			input = new FileInputStream(path);
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();
			int originalWidth = onlyBoundsOptions.outWidth;
			int originalHeight = onlyBoundsOptions.outHeight;

			int scale = 1;
			double pixels = (double)(originalWidth * originalHeight) * (1.0/Math.pow(scale, 2));
			while (pixels > max) {
				scale += 1;
				pixels = (double)(originalWidth * originalHeight) * (1.0/Math.pow(scale, 2));
			}

			input = new FileInputStream(path);

			if (scale > 1) {
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

				bitmapOptions.inSampleSize = scale;

				Bitmap sampledBitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
				// resize to desired dimensions
				int height = sampledBitmap.getHeight();
				int width = sampledBitmap.getWidth();


				Double y = Math.sqrt(max
					/ (((double) width) / height));
				Double x = (y / height) * width;

				resizedBitmap = Bitmap.createScaledBitmap(sampledBitmap, x.intValue(),
					y.intValue(), true);
				if (resizedBitmap != sampledBitmap) {
					sampledBitmap.recycle();
				}
				System.gc();
			} else {
				resizedBitmap = BitmapFactory.decodeStream(input);
			}
			input.close();

			resizedBitmap = applyOrientation(resizedBitmap,  resolveBitmapOrientation(new File(path)));
		} catch (IOException e) {
			Log.e("resize", e.getMessage(), e);
			return null;
		}
		return resizedBitmap;
	}

}
