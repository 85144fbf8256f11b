/*
 * Builds one Volley ImageLoader the first time it is asked for and returns that same instance on
 * every later call. The loader is backed by an in-memory LRU bitmap cache.
 */
package it.taldalor.sfogliatore.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Un solo ImageLoader di Volley per tutta l'app, con una cache in memoria (LruCache) grande un
 * ottavo della memoria disponibile.
 */
public class VolleyHandler
{

	private static ImageLoader imageLoader;

	/**
	 * Synchronized so two first callers cannot each build their own loader and request queue.
	 */
	public static synchronized ImageLoader getImageLoader(Context c)
	{
		if (imageLoader == null)
		{
			// Capacity is in bytes: for example, a 256 MB heap gives 32 MB. sizeOf must return
			// bytes too.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
			{
				@Override
				protected int sizeOf(String url, Bitmap bitmap)
				{
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
			// The application context keeps the queue from holding on to an activity.
			imageLoader = new ImageLoader(Volley.newRequestQueue(c.getApplicationContext()), new ImageLoader.ImageCache()
			{
				@Override
				public Bitmap getBitmap(String url)
				{
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap)
				{
					cache.put(url, bitmap);
				}
			});
		}
		return imageLoader;
	}

}
