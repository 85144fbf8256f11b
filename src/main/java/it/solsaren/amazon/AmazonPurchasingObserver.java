/*
 * Receives Amazon purchasing callbacks and forwards each purchase receipt to a subscription
 * server, driving progress and alert dialogs on the Activity held as context. A new purchase is
 * posted on a background thread; if the server answers status OK the latest issue opens, otherwise
 * its msg is shown. A restore asks Amazon for all receipts and posts each one with the sync flag
 * set. It then either just closes the progress dialog or, when the static reload flag is set,
 * shows a completion alert and restarts the splash screen. Network work runs off the UI thread,
 * and dialog changes are posted back to it.
 */
package it.solsaren.amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.solsaren.Edicola;
import it.solsaren.R;
import it.solsaren.SplashScreen;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingObserver implements PurchasingListener{
    
	/**
	 * Set only by a successful user data response; it stays null until then.
	 */
	private String currentUserID;
	/**
	 * Shared by all instances: Restore writes it, and the next successful purchase updates
	 * response reads it to decide whether to restart the app.
	 */
	private static boolean reload = false;
	/**
	 * Cast to Activity for dialogs and runOnUiThread, so it must be an Activity.
	 */
	private Context ctx;
    private static final String TAG = "IAPPurchasingObserver";
    private static final String SSO_AMAZON = "https://shop.newspaper.example/php/SD/mobileAcquistaAbbonamentoAmazon.php";
    
    public AmazonPurchasingObserver(Context ctx) {
    	this.ctx = ctx;
    }
    
    @Override
    public void onUserDataResponse(UserDataResponse response) {
    	Log.e(AmazonPurchasingObserver.TAG, "RESPONSE STATUS: " + (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL));
        if ((response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)) { 
        	currentUserID = response.getUserData().getUserId();
        	Log.e(AmazonPurchasingObserver.TAG, "CURRENT ID: " + currentUserID);
        }
    }
    
    public static void Restore(boolean load) {
    	AmazonPurchasingObserver.reload = load;
    	// Passing true asks Amazon for the full receipt history rather than only the changes since
    	// the last call, so a restore resends every receipt.
    	PurchasingService.getPurchaseUpdates(true);
    }
    public String getCurrentUserID(){
    	return currentUserID;
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
    	
    	// The dialog is shown inside the UI runnable below, and each handled status dismisses it
    	// from the UI thread.
    	final ProgressDialog progressDialog = new ProgressDialog(ctx);
    	((Activity) ctx).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				progressDialog.setTitle(ctx.getResources().getString(R.string.dialog_name));
				progressDialog.setMessage("Richiesta in corso");
				progressDialog.setCancelable(false);
				progressDialog.show();
				if ((response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)) {
		        	final Receipt receipt = response.getReceipt();
		        	Log.e(AmazonPurchasingObserver.TAG, "ITEM:  RECEIPT - " + receipt.toString());
		        	Log.e(AmazonPurchasingObserver.TAG, "ITEM:  SKU - " + receipt.getSku());
		        	// The server call blocks on the network, so it runs on its own thread;
		        	// isRestore false marks it as a new purchase.
		        	new Thread() {
		        		public void run() {
		        			String risposta = sendBill(createJsonToserverCED(receipt.getSku(),receipt.getPurchaseDate(), response.getUserData().getUserId(),receipt.getReceiptId(), false));
		        			Log.e("Amazon", "CHIAMATO "+risposta);
		        			// sendBill returns an empty string on a non-200 reply or an error, and
		        			// then the dialog is just closed with no message.
		        			if (!risposta.equals("")){
		        				try {
		        					// The server is expected to answer with JSON holding status
		        					// and msg. A missing key or malformed text throws
		        					// JSONException, and then only the dialog is closed.
		        					final JSONObject jsonObject = new JSONObject(risposta);
		        					final String messageString = jsonObject.getString("msg");
		        					final boolean status = jsonObject.getString("status").equals("OK");
		        					((Activity) ctx).runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
				        					progressDialog.dismiss();
		        							if (status){
		        								Edicola.apriUltimaIssue();
		        							} else {
		        								alert(messageString, null);
		        							}
										}
									});
		        				} catch (JSONException e) {
		        					e.printStackTrace();
		        					((Activity) ctx).runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
				        					progressDialog.dismiss();
										}
									});
		        				}
		        			} else {
		        				((Activity) ctx).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
			        					progressDialog.dismiss();
									}
								});
		        			}
		        		};
		        	}.start();
		        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) { 
		        	Log.e(AmazonPurchasingObserver.TAG, "OnPurchaseResponse:  ALREADY_PURCHASED ");
		        	progressDialog.dismiss();
		        	// An item that is already owned is recovered by syncing receipts; false keeps
		        	// the restore path from showing its alert and restarting the app.
		        	Restore(false);
		        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.FAILED) { 
		        	Log.e(AmazonPurchasingObserver.TAG, "OnPurchaseResponse:  FAILED");
		        	progressDialog.dismiss();
		        	
		        } else if ((response.getRequestStatus() == PurchaseResponse.RequestStatus.INVALID_SKU)) {
		        	Log.e(AmazonPurchasingObserver.TAG, "OnPurchaseResponse:  INVALID SKU");
		        	progressDialog.dismiss();
		        }
			}
		});
    }
    
    private void alert(String message, final Runnable run) {
    	// When run is given it executes on Continua before the dialog closes; when null, the
    	// button only closes the dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder((Activity) ctx);
    	builder.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (run != null){
					run.run();
				}
				dialog.dismiss();
			}
		});
    	AlertDialog alertDialog = builder.create();
    	alertDialog.setTitle(ctx.getResources().getString(R.string.dialog_name));
    	alertDialog.setMessage(message);
		alertDialog.show();
	}

	@Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // Only SUCCESSFUL does anything; a failed request shows no dialog and leaves reload
        // unchanged.
        switch (response.getRequestStatus()) {
        case SUCCESSFUL:
        	final ProgressDialog progressDialog = new ProgressDialog(ctx);
        	((Activity) ctx).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressDialog.setTitle(ctx.getResources().getString(R.string.dialog_name));
					progressDialog.setMessage("Richiesta in corso");
					progressDialog.setCancelable(false);
					progressDialog.show();
					new Thread() {
			        	public void run() {
					        // Receipts are posted one after another and each server answer is only
					        // logged, so a rejected receipt neither stops the rest nor shows an
					        // error.
					        for (final Receipt receipt : response.getReceipts()) {
					        	Log.e(AmazonPurchasingObserver.TAG, "ITEM:  SKU - " + receipt.getSku());
					        	// Cancelled receipts only get extra log lines; they are still sent
					        	// below.
					        	if (receipt.getCancelDate()!=null){
					        	Log.e(AmazonPurchasingObserver.TAG, "ITEM:  STARTING - " + receipt.getPurchaseDate().toString());
					        	Log.e(AmazonPurchasingObserver.TAG, "ITEM:  END - " + receipt.getCancelDate().toString());
					        	}
					        	String risposta = sendBill(createJsonToserverCED(receipt.getSku(),receipt.getPurchaseDate(), response.getUserData().getUserId(),receipt.getReceiptId(), true));
					        	Log.e("Amazon", "CHIAMATO "+risposta);
					        	Log.e(AmazonPurchasingObserver.TAG, "#################");
							}
							// reload holds the last Restore argument: true from
							// AmazonPayment.restore, false after an ALREADY_PURCHASED sync.
							if(reload){
								((Activity) ctx).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										alert("Ripristino abbonamenti completato", new Runnable() {
											
											@Override
											public void run() {
												// The current Activity is finished and the app
												// starts again from SplashScreen once the user
												// confirms the alert.
												Intent intent=new Intent(ctx, SplashScreen.class);
									            ((Activity)ctx).finish();
									            ctx.startActivity(intent);											}
										});
										progressDialog.dismiss();
									}
								});
							} else {
								((Activity) ctx).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
									}
								});
							}
			        	};
			        }.start();
				}
			});
            break;
        case FAILED:  
            break;
        default:
            break;
        }
    }
    
    /**
     * Builds the server payload. product is the SKU and transaction is the Amazon receipt ID, sent
     * as receipt-data while transaction_id stays empty. isRestore becomes sync, which separates
     * restores from new purchases.
     */
    public JSONObject createJsonToserverCED(String product, Date date, String user, String transaction, boolean isRestore) {
		JSONObject bill = new JSONObject();
		final String KEY = "12345678901234567890123456789012";
		try {
			bill.put("uuid", UUIDHandler.getIdentifier(ctx));
			bill.put("edizione", "ALL");
			// The hash built from the device identifier and key is URI-encoded before it goes into
			// the JSON.
			bill.put("hashcode", Uri.encode(UUIDHandler.getHash(ctx, KEY)));
			bill.put("product_id", product);
			bill.put("transaction_id", "");
			bill.put("receipt-data",transaction);
			bill.put("sandbox",false);
			bill.put("app",ctx.getPackageName());
			bill.put("amazonUser",user);
			bill.put("sync",isRestore);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bill;
	}
    
    private String sendBill(JSONObject jsonBill) {
		HttpURLConnection client = null;
		String newResponse = "";
		String SERVER = SSO_AMAZON;
		try {
			URL urlApi = new URL(SERVER);
			client = (HttpURLConnection) urlApi.openConnection();
			client.setRequestMethod("POST");
			// Five seconds to connect and six to read; a timeout throws into a catch below, which
			// ends with an empty response.
			client.setConnectTimeout(5 * 1000);
			client.setReadTimeout(6 * 1000);
			
			client.setRequestProperty("Cache-Control", "no-cache");
			client.setRequestProperty("Pragma", "no-cache");
			client.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
			client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			client.setRequestProperty("If-Modified-Since", "-1");
			
			client.setUseCaches(false);
			client.setDoInput(true);
			client.setDoOutput(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		client.setRequestProperty("http.protocol.version",""+ HttpVersion.HTTP_1_1);
		
		try {
			// Body is sent as "param=[<json>]"
			BasicNameValuePair postParameter = new BasicNameValuePair("param", "["+jsonBill.toString()+"]");
			
			client.setRequestProperty("Content-Length",""+ Integer.toString(postParameter.toString().getBytes().length));
			
			DataOutputStream wr = new DataOutputStream(client.getOutputStream());
			wr.writeBytes(postParameter.toString());
			wr.flush();
			wr.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		StringBuffer response = new StringBuffer();
		try {
			int responseCode = client.getResponseCode();
			System.out.println(client.getHeaderFields());

			// Only HTTP 200 yields a body; any other code is logged, and the method returns the
			// empty newResponse.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader rd = null;
				InputStream is = client.getInputStream();
				rd = new BufferedReader(new InputStreamReader(is));

				String line;
				while ((line = rd.readLine()) != null) {
					response.append(line);
					// Lines are joined with a carriage return after each one, so a non-empty body
					// ends with one.
					response.append('\r');
				}

				rd.close();
				is.close();
				Log.d("debug", "new response is " + response.toString());
				return response.toString();
			} else {
				Log.e("Errore convalida ricevuta: ",""+ responseCode);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The disconnect runs after both success and failure, releasing the connection.
			if (client != null) {
				client.disconnect();
			}
		}
		return newResponse;
	}
    
    @Override
    public void onProductDataResponse(ProductDataResponse response) {}
}
