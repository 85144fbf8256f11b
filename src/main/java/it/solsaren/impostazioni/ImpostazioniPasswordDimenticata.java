/*
 * Asks the server to recover the password for a typed username. The button shows a progress dialog
 * and starts a thread on this fragment. run sends the trimmed, lower-cased username through
 * ProfiloHandler.recuperaPassword, keeps the dialog up for at least two seconds, then shows either
 * a success alert or an error alert. Every dialog call from the thread is posted to text_username
 * so it runs on the UI thread.
 */
package it.solsaren.impostazioni;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import it.taldalor.taldalor.utility.AlertHandler;
import it.solsaren.ProfiloHandler;
import it.solsaren.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpostazioniPasswordDimenticata extends Fragment implements Runnable {
	
	private Thread recupera_password;
    private ProgressDialog progressDialog;

	private EditText text_username;

	private static final String TAG = "ImpostazioniPasswordDimenticata";

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_recupera_password, container, false);
		
        text_username = (EditText) rootView.findViewById(R.id.text_username);
        
    	Button btn_recupera_password = (Button) rootView.findViewById(R.id.btn_recupera_password);
    	btn_recupera_password.setOnClickListener(click_recupera_password);
        
		return rootView;
	}

    private View.OnClickListener click_recupera_password = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The thread is created first but started only after the dialog is assigned and shown,
			// so run finds progressDialog set.
			recupera_password = new Thread(ImpostazioniPasswordDimenticata.this);
			
			progressDialog = AlertHandler.getProgressDialog(getActivity(), 
					R.string.dialog_name, R.string.password_msg);
			progressDialog.show();
			
			recupera_password.start();
		}
	};	

	@Override
	public void run() {
		long starting_time = System.currentTimeMillis();

		// Locale.ITALIAN fixes the lower-casing rules, so the sent username does not depend on the
		// device locale.
		JSONObject response = ProfiloHandler.recuperaPassword(
			getActivity(), 
			text_username.getText().toString().trim().toLowerCase(Locale.ITALIAN));

		// Same two-second floor: a 300 ms call leaves 1700 ms of sleep, while a call slower than
		// 2000 ms gets none.
		long waitingTime = starting_time - System.currentTimeMillis() + 2000l;
		if(waitingTime > 0){
			try { Thread.sleep(waitingTime); } catch (InterruptedException e) {}
		}

		text_username.post(new Runnable() { public void run() {
			progressDialog.dismiss();
		}});

		AlertDialog.Builder builder;
		// fallita covers both a non-OK status and a null response, so a single block below builds
		// the error alert.
		boolean fallita = false;
		String error_messagge = "";

		if (response != null){
			// If "status" is missing, JSONException is caught, fallita stays false and no alert
			// follows.
			try {
								
				if (response.getString("status").equals("OK")) {

					builder = AlertHandler.getAlertDialogBuilder(
						getActivity(), R.string.dialog_name, R.string.profilo_password_recovery_completed, 
						R.string.logout_conferma);
				
					text_username.post(new Runnable() { public void run() { builder.show(); }});
				}
				else {
					// Without "msg" the message stays empty, so a response of just status KO shows
					// the generic profilo_password_recovery_error resource.
					if (response.has("msg"))
						error_messagge = response.getString("msg");
					fallita = true;
				}				
			} catch (JSONException e) { e.printStackTrace(); }
		}
		else { fallita = true; }
		
		if (fallita) {
			final AlertDialog.Builder builder_error;
			if (error_messagge.equals(""))
				builder_error = AlertHandler.getAlertDialogBuilder(getActivity(), 
		            R.string.dialog_name, R.string.profilo_password_recovery_error, R.string.logout_conferma);
			else 
				builder_error = AlertHandler.getAlertDialogBuilder(getActivity(), 
	            R.string.dialog_name, error_messagge, R.string.logout_conferma);

			text_username.post(new Runnable() { public void run() { builder_error.show(); }});
		}
	}
}
