/*
 * Loads images from URLs into ImageViews on a shared pool of three threads, optionally cropped to
 * a circle and downsampled toward a size. Each view's latest request key is kept in wanted and its
 * future in tasks, both guarded by the tasks lock. A new request cancels the view's old one first,
 * and a finished load reaches the view only if its key is still the one wanted for that view.
 * Bitmaps enter a 64-entry LRU cache only when keep is set, and a cache hit is shown at once, on
 * the caller's thread.
 */
package com.sydatec.vk.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads images into views on worker threads. A new request for a view supersedes its pending
 * one, so a recycled view never shows a stale or late image.
 */
public class ThrederImage {
	/**
	 * At most three downloads run at once, and further requests queue.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	/**
	 * sizeOf is not overridden, so the limit counts entries, not bytes.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
	/**
	 * Weak keys let views that are no longer referenced drop out of both maps without a cancel.
	 */
	private static final Map<ImageView, Future<?>> tasks = new WeakHashMap<ImageView, Future<?>>();
	private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public static void SetThreadmage(Context c, ImageView iv, String url, boolean circle, boolean keep) {
		SetThreadmage(c, iv, url, circle, keep, 0, 0);
	}

	/**
	 * Shows url in iv, cropped to a circle when asked, decoded near width x height pixels when
	 * they are given. keep holds the picture in memory for the next request of the same address.
	 * An empty address clears the view.
	 */
	public static void SetThreadmage(Context c, final ImageView iv, final String url, final boolean circle,
			final boolean keep, final int width, final int height) {
		if (iv == null)
			return;
		// Cancelling first means even a cache hit or an empty address stops a pending load that
		// would later overwrite the view.
		cancelImageTask(iv);
		if (url == null || url.length() == 0) {
			iv.setImageDrawable(null);
			return;
		}
		// The key covers shape and size, so the same address is cached separately per variant; for
		// example, address u as a 100x100 circle gives "u#c#100x100", and plain with no size gives
		// "u#0x0".
		final String key = url + (circle ? "#c" : "") + "#" + width + "x" + height;
		Bitmap cached = cache.get(key);
		if (cached != null) {
			iv.setImageBitmap(cached);
			return;
		}
		synchronized (tasks) {
			// Recorded under the lock before the task can finish, so the posted runnable has a key
			// to compare against.
			wanted.put(iv, key);
			tasks.put(iv, pool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap b = load(url, circle, width, height);
					// A failed load leaves the view unchanged, and its entries stay in the maps
					// until the next request or cancel for that view.
					if (b == null)
						return;
					// Cached on the worker whether or not the view still wants this image.
					if (keep)
						cache.put(key, b);
					iv.post(new Runnable() {
						@Override
						public void run() {
							synchronized (tasks) {
								// A newer request or a cancel has replaced or removed this key, so
								// this bitmap is dropped.
								if (!key.equals(wanted.get(iv)))
									return;
								wanted.remove(iv);
								tasks.remove(iv);
							}
							iv.setImageBitmap(b);
						}
					});
				}
			}));
		}
	}

	public static void cancelImageTask(ImageView iv) {
		synchronized (tasks) {
			wanted.remove(iv);
			// cancel(true) interrupts a running load, which may still complete; the key check in
			// the posted runnable is what keeps its result off the view.
			Future<?> f = tasks.remove(iv);
			if (f != null)
				f.cancel(true);
		}
	}

	private static Bitmap load(String url, boolean circle, int width, int height) {
		try {
			InputStream in = new URL(url).openStream();
			// The whole response is buffered because it is decoded twice, once for bounds and once
			// for pixels.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			try {
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} finally {
				in.close();
			}
			byte[] data = out.toByteArray();
			BitmapFactory.Options o = new BitmapFactory.Options();
			if (width > 0 && height > 0) {
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, o);
				o.inSampleSize = 1;
				// Doubles the sample size while halving again still meets both targets. For
				// example, 1000x800 toward 200x200 gives 2, then 4 (250x200), and stops before 8
				// since 125 < 200. A failed bounds decode leaves it at 1.
				while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height)
					o.inSampleSize *= 2;
				o.inJustDecodeBounds = false;
			}
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
			if (b == null || !circle)
				return b;
			// The square uses the shorter side, and the unshifted shader draws the bitmap from its
			// top-left corner; a 300x200 image becomes a 200x200 circle cut from its leftmost 200
			// columns.
			int size = Math.min(b.getWidth(), b.getHeight());
			Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
			return round;
		} catch (Exception e) {
			return null;
		}
	}
}
