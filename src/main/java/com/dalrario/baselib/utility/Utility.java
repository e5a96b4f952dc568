package com.dalrario.baselib.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File, zip and bitmap helpers shared by the screens.
 */
public class Utility {

	/** Deletes a file, or a folder with everything in it. */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/** Unpacks every entry of the zip under toFolder, which ends with a separator. */
	public static void unzipFile(File zipFile, String toFolder) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(toFolder + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
			}
		} finally {
			zip.close();
		}
	}

	/** Decodes an image from the assets, or gives null when there is none at that path. */
	public static Bitmap getBitmapFromAsset(Context context, String path) {
		try {
			InputStream is = context.getAssets().open(path);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (IOException e) {
			return null;
		}
	}

	/** The height at which the view draws its image: the drawable's height times the matrix scale. */
	public static float getImageViewBitmapDisplayHeight(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable == null) {
			return 0;
		}
		float[] values = new float[9];
		imageView.getImageMatrix().getValues(values);
		return drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
	}
}
