/*
 * Reads the whole body of the first URL into memory on the background thread and decodes it as
 * UTF-8. Any exception, including HttpURLConnection's IOException for error statuses, yields ""
 * instead.
 */
package it.taldalor.sfogliatore.timone;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET dell'URL passato, restituisce il corpo della risposta; "" in caso di errore.
 */
public class GetResponse extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int letti;
				while ((letti = in.read(buffer)) != -1)
					out.write(buffer, 0, letti);
				in.close();
				return out.toString("UTF-8");
			} finally {
				// Disconnect runs in finally, so the connection is released even when reading
				// throws.
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
