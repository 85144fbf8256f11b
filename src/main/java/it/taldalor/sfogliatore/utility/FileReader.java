/*
 * Reads text files into one string, either from a filesystem path or from the app's assets,
 * joining lines with no separators so line breaks are lost.
 */
package it.taldalor.sfogliatore.utility;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileReader
{
	
	public static String readFile(String path) 
	{
		String testo = "";
			
		try
		{
			// Any IOException is swallowed, so an unreadable or missing file yields an empty
			// string, the same as an empty file.
			testo = read_file(path);
		} 
		catch (IOException e) 
		{
		}
	
		return testo;
	}
	
	public static String read_file_from_assets(Activity a,String file_path) throws IOException
	{
	    BufferedReader reader = null;
	    // Asset text is decoded as UTF-8 and its first line is discarded before the rest is
	    // concatenated.
	    String even_line="";
	    
	    try {
		    reader = new BufferedReader(
		        new InputStreamReader(a.getAssets().open(file_path), "UTF-8"));
	
		    //skip first line
		    reader.readLine();
		    
		    String mLine;
		    while ((mLine = reader.readLine()) != null) 
		    	even_line+=mLine;
		
		    return even_line;
	    	
	    } catch (IOException e) 
	    {
	        // Open or read failures return an empty string, but an IOException from close in the
	        // finally block still reaches the caller.
	        return "";
	    
	    } finally 
	    {
	    	
	        if (reader != null) {
	             reader.close();
	        }
	        
	    }
	    
	} 
	
	private static String read_file(String file_path) throws IOException 
	{
	
		FileInputStream fIn = null;
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
	
		try
		{
	        fIn = new FileInputStream(file_path);
	        // No charset is given, so the platform default charset decodes the file.
	        inputStreamReader = new InputStreamReader(fIn);
	        bufferedReader = new BufferedReader(inputStreamReader);
		

		    StringBuilder sb = new StringBuilder();
		    
		    String line;
		    
		    while ((line = bufferedReader.readLine()) != null) 
		    {
		        sb.append(line);
		    }
		    
		    return sb.toString();
		    
		}
		finally
		{
	        if (fIn != null) 
	        {
	        	fIn.close();
	        }
	        
	        if (bufferedReader != null) 
	        {
	        	bufferedReader.close();
	        }
	        
	        if (inputStreamReader != null) 
	        {
	        	inputStreamReader.close();
	        }
		}
	}
	

}
