/*
 * Loads a bitmap in an AsyncTask, either downloading it over HTTP with five-second timeouts or
 * decoding it from a local file, and shows it in an ImageView on the UI thread, hiding an optional
 * progress bar. A static map shared by all tasks can keep results by URL. Cancelling the task
 * aborts the HTTP request stored during doInBackground.
 */
package it.taldalor.sfogliatore.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetImage extends AsyncTask<String, Void, Bitmap> 
{
 	/**
 	 * Static, so entries outlive each task and are only removed by clearCache.
 	 */
 	private static HashMap<String,Bitmap> bitmapCache = new HashMap<String,Bitmap>();
 	
 	private boolean cache = false;
 	
	private ImageView imageView;
	private ProgressBar progress;
    private HttpGet httpGet;
    private static final int TIMEOUT_CONNECTION = 5000;//5sec
    private static final int TIMEOUT_SOCKET = 5000;//5sec

    public GetImage(ImageView imageView, ProgressBar progress,boolean cache) 
    {
        this.cache = cache;
        this.imageView = imageView;
    	this.progress = progress;
    }

    @Override
    synchronized protected Bitmap doInBackground(String... params) 
    {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        
		// execute must be given at least one parameter, else ArrayIndexOutOfBoundsException.
		String url = params[0];
		String path = null;
	
		// controllo se mi hanno passato il path
		if (params.length > 1)
		{
			// A second parameter only switches mode: the first parameter is then decoded as a
			// local file.
			path = params[1];	
		}

		// controllo se ho l'immagine in cache altrimenti procedo a scaricarla
		if (bitmapCache.get(url) == null)
        {
	        // tentativi counts attempts: after a first OutOfMemoryError, ++tentativi gives 1 < 2
	        // so one retry runs; a second error gives 2 and the loop ends, returning null.
	        boolean error = false;
	        int tentativi = 0;
	        
	        // Only OutOfMemoryError loops, and it is retried once unless the task is cancelled.
	        // Other exceptions fall through and return null.
	        do { 
	        	  
	        	try 
	            {
	        		if (path == null)
	        		{
	        			
	        			URL urlobj = new URL(url);
	        			
		    			// Kept in the field so onCancelled can abort it from the UI thread.
		    			HttpGet httpRequest = httpGet = new HttpGet(urlobj.toURI());
		    			
		    			HttpParams httpParameters = new BasicHttpParams();
		    			
		    			HttpConnectionParams.setConnectionTimeout(httpParameters,TIMEOUT_CONNECTION);
		    			HttpConnectionParams.setSoTimeout(httpParameters,TIMEOUT_SOCKET);

		    			HttpClient httpClient = new DefaultHttpClient(httpParameters);

		    			HttpResponse response =  httpClient.execute(httpRequest);
		    			
		    			// If cancellation aborted the request, the loop is left and null is
		    			// returned.
		    			if (!httpRequest.isAborted()) 
		    			{
			    			HttpEntity entity = response.getEntity();
			    		    // Buffering the entity reads the whole body into memory before
			    		    // decoding.
			    		    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			    		    inputStream = bufHttpEntity.getContent();
			    		    bitmap = BitmapFactory.decodeStream(inputStream);
			    		    inputStream.close();
		    			} 
		    			else 
		    			{
		    				break;
		    			}
		    			
	        		}
	        		else
	        		{
	        			// lettura immagine da sd
	        			bitmap = BitmapFactory.decodeFile(url);
	        		}
    			
	        		if (cache)
	        		{
	        			// A null result from undecodable data is stored too, but a null entry
	        			// reads as a cache miss at the next lookup.
	        			bitmapCache.put(url,bitmap);
	        		}

	        		return bitmap;
	            } 
	            catch (MalformedURLException e) 
	            {
	                e.printStackTrace();
	            } 
	            catch (IOException e) 
	            {
	                e.printStackTrace();
	            } 
	            catch (OutOfMemoryError e) 
	            {
	            	// provo a ricaricare
	            	error = true;
				} 
				catch (URISyntaxException e) 
				{
					e.printStackTrace();
				}
	
        	} while ((error) && (++tentativi < 2) && (!isCancelled()));

	        return null;
        
        }
        else
        {
        	bitmap = bitmapCache.get(url);
        }
	
        return bitmap;
    }
    

    public static void clearCache() {
    	bitmapCache.clear();
    }
    

    @Override
    protected void onPostExecute(Bitmap result) 
    {  
        if ( progress != null) 
        {  
        	progress.setVisibility(ProgressBar.INVISIBLE);
        }
        
        // Sets the image even when result is null, which clears the view.
        imageView.setImageBitmap(result);
    }  
    
    @Override 
    protected void onCancelled()
    {
    	// Aborts the request built in doInBackground.
    	if (httpGet != null)
    	{
    		httpGet.abort();
    	}
    }
    
}
