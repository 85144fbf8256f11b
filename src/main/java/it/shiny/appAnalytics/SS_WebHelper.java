package it.shiny.appAnalytics;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class SS_WebHelper {

	private SS_DbHelper db;
	private String TAG = "SS_WebHelper";

	public SS_WebHelper(SS_DbHelper shinyDb) {
		this.db = shinyDb;
	}

	/**
	 * Returns null when the URL parses and the exception text when it does not; the request is
	 * sent either way. A stored row (key not null) is removed once the server has answered.
	 */
	public String sendHttpRequest(String httpUrl, final String key) {
		String TAG = this.TAG + ":"
				+ "sendHttpRequest";
		String value = null; //NULL means SUCCESS

		try {

			Log.i(TAG, "Checking URL compliance");
			new URL(httpUrl);

		} catch (MalformedURLException e) {
			value = e.toString();
			Log.e(TAG, "MalformedURLException");
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpUrl,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (key != null)
							db.removeWebRow(key);
					}

				});
		
		return value;
	}

	/**
	 * Each row is deleted when its URL has been sent, so a failed send is retried by a later call.
	 */
	public Integer sendStoredData() {
		Integer nEvents = 0;
		HashMap<String, String> hMap = new HashMap<String, String>();
		hMap = db.getWebData();
		Iterator<String> keySetIterator = hMap.keySet().iterator();
		String key = null;

		// each stored row is removed once its URL is sent
		while (keySetIterator.hasNext()) {

			key = keySetIterator.next();
			String httpUrl = hMap.get(key);

			sendHttpRequest(httpUrl, key);
			nEvents++;
		}

		return nEvents;
	}

}
