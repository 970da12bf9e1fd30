/*
 * Stand-in for the image part of an MMS in the MMS library (mms.lib.core.model.ImagePart), written
 * for this project from its callers; not the library's code.
 */
package mms.lib.core.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import mms.lib.core.util.AsyncLoader;
import mms.lib.core.util.ResultCallback;

/**
 * An image part, loaded as a bitmap through the content resolver.
 */
public class ImagePart extends MmsPart {

	/**
	 * Images are scaled down by powers of two until neither side exceeds this size.
	 */
	private static final int MAX_SIZE = 640;

	private final ContentResolver resolver;

	ImagePart(Uri uri, String contentType, ContentResolver resolver) {
		super(uri, contentType);
		this.resolver = resolver;
	}

	/**
	 * Loads the image in the background; the callback gets it on the main thread.
	 */
	public void load(ResultCallback<AsyncLoader.Result> callback) {
		AsyncLoader.load(new Callable<AsyncLoader.Result>() {
			@Override
			public AsyncLoader.Result call() throws IOException {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				decode(options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;
				while (options.outWidth / options.inSampleSize > MAX_SIZE
						|| options.outHeight / options.inSampleSize > MAX_SIZE)
					options.inSampleSize *= 2;
				return new AsyncLoader.Result(decode(options));
			}
		}, callback);
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		InputStream in = resolver.openInputStream(uri);
		if (in == null)
			throw new IOException("no data for " + uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
