/*
 * Serves Volley's image cache from image files in a hidden .SM folder on device storage. Lookup
 * and insertion flatten the URL into a file name by the same rules, so a stored image is found
 * again by the same URL. putBitmap writes a file only when getBitmap cannot already decode one
 * under that name.
 */
package com.dorretro.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class DiskBitmapCache implements ImageLoader.ImageCache {

	ContentResolver contentResolver;
	Context context;
	
	DiskBitmapCache(Context ctx) {
		context = ctx;
		contentResolver = context.getContentResolver();
	}

	@Override
	public Bitmap getBitmap(String url) {	// URL is the index
		Bitmap out = null;
		url = url.replace(".", "");
		url = url.replace("/", "");
		url = url.replace("#", "");
		url = url.replace(":", "");
		url = url.replace("jpg", ".jpg");
		url = url.replace("png", ".png");

		File f = fileExists(url);
		if (f != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// decodeFile returns null when the file cannot be decoded, so an unreadable file
			// counts as a cache miss.
			out = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		}
		return out;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if(getBitmap(url) == null)
		{
			insertImage(bitmap, url, url);
		}
	}

	private static final int COMPRESSION_QUALITY = 50;

	private void insertImage(Bitmap source, String title, String description) {

		// Same flattening as getBitmap, so the file is written under the name getBitmap looks for.
		title = title.replace(".", "");
		title = title.replace("/", "");
		title = title.replace("#", "");
		title = title.replace(":", "");
		title = title.replace("jpg", ".jpg");
		title = title.replace("png", ".png");

		try {
			File f = getOutputMediaFile(title);
			Uri uri = Uri.fromFile(f);
			if (source != null) {
				OutputStream imageOut = contentResolver.openOutputStream(uri);
				try {
					// The format follows the flattened name: a name containing .jpg gives JPEG at
					// quality 50, and anything else gives PNG, which ignores the quality value.
					if (title.contains(".jpg"))
						source.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, imageOut);
					else
						source.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY, imageOut);
				} finally {
					// Closed in finally, so the stream is released even if compress throws.
					imageOut.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/** Create a File for saving an image or video */
	public File getOutputMediaFile(String title){
		File file = new File(getOutputMediaFolder() 
				+ "/" + title);
		try {
			// createNewFile makes an empty file only when none exists and never overwrites one;
			// the File is returned even if creation fails.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public String getOutputMediaFolder(){
		String storageState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		File mediaStorageDir = null;
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			// Above API level 7 the folder sits under the shared Pictures directory, otherwise at
			// the external storage root; read-only storage uses the data directory instead.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				mediaStorageDir = new File(Environment.
						getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".SM");
			}
			else {
				mediaStorageDir = new File(Environment.getExternalStorageDirectory(), ".SM");
			}
		} else if (mExternalStorageAvailable) {
			mediaStorageDir = new File(Environment.getDataDirectory(), ".SM");
		} else {
			return "";
		}

		// Create the storage directory if it does not exist
		mediaStorageDir.mkdirs();
		return mediaStorageDir.getAbsolutePath();
	}

	public File fileExists(String fname) {
		File file = new File(getOutputMediaFolder());
		// listFiles returns null when the folder is missing or unreadable, which counts as not
		// found; names are matched ignoring case.
		File[] list = file.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.getName().equalsIgnoreCase(fname)) {
					return f;
				}
			}
		}
		return null;
	}
}
