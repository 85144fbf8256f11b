package it.taldalor.sfogliatore.utility;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class CacheBitmap
{
	private LruCache<String,Bitmap> mMemoryCache; 

    public CacheBitmap()
    {
        // The LruCache size is in kilobytes: an eighth of the heap, each bitmap counting its bytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String,Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Aggiunge un'immagine in cache 
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) 
    {
        // An existing key is never replaced, so a newer bitmap under the same key is dropped.
        if (getBitmapFromMemCache(key) == null) 
        {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Prelevo l'immagine dalla cache
     */
    public Bitmap getBitmapFromMemCache(String key) 
    {
    	Bitmap tmp = null;

        // A null key returns null, because LruCache.get throws on null.
        if ( (mMemoryCache != null) && (key != null))
        {
        	tmp = mMemoryCache.get(key);
        }

        return tmp;
    }
    
    @Override
    protected void finalize() throws Throwable {
    	mMemoryCache = null;
    	super.finalize();
    }
    
}
