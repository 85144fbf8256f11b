/*
 * Shows the signed-in user's name and subscription expiry from the Abbonamento passed in the
 * fragment arguments, and signs the user out on request. The logout button shows a progress dialog
 * and starts a thread on this fragment. That thread's run method calls ProfiloHandler.unBind,
 * keeps the dialog up for at least two seconds, then reports the outcome in an alert. On an OK
 * status the subscription is cleared and the hosting activity finishes with a result whose action
 * is LOGIN; any other outcome only shows a message. Alert and activity work from the thread is
 * posted to rootView so it runs on the UI thread.
 */
package it.solsaren.impostazioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import it.taldalor.taldalor.utility.AlertHandler;
import it.solsaren.ProfiloHandler;
import it.solsaren.R;
import it.solsaren.models.Abbonamento;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpostazioniLoggato extends Fragment implements Runnable{		
	private View rootView;
	private ProgressDialog progressDialog;
	private Thread login;

	private Abbonamento abbonamento;

	private final String TAG = "ImpostazioniLoggato";

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_loggato, container, false);

		
		// The arguments must carry an Abbonamento under "abbonamento"; if the arguments or that
		// entry are absent, a null is dereferenced here or when the labels are built below.
		abbonamento = (Abbonamento) getArguments().getSerializable("abbonamento");

		TextView data_scadenza = (TextView) rootView.findViewById(R.id.data_scadenza);
		TextView profilo_username = (TextView) rootView.findViewById(R.id.profilo_username);

		// Each label is its localized caption followed by the value wrapped in bold tags, rendered
		// through Html.fromHtml.
		String text_username = new StringBuilder(getString(R.string.profilo_username))
			.append(" <b>")
			.append(abbonamento.getUserid())
			.append("</b>")
			.toString();

		String text_data_scadenza = new StringBuilder(getString(R.string.profilo_data))
			.append(" <b>")
			.append(abbonamento.getScadenza())
			.append("</b>")
			.toString();
		
		profilo_username.setText(Html.fromHtml(text_username));
		data_scadenza.setText(Html.fromHtml(text_data_scadenza));


		Button button_logout = (Button) rootView.findViewById(R.id.button_logout);
		button_logout.setOnClickListener(logout_click);
		
		return rootView;
	}

	private View.OnClickListener logout_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			progressDialog = AlertHandler.getProgressDialog(getActivity(),
				R.string.dialog_name, R.string.logout_msg);
			progressDialog.show();

			// The fragment itself is the Runnable, so run executes off the UI thread;
			// progressDialog is assigned just above because run dismisses it.
			login = new Thread(ImpostazioniLoggato.this);
			login.start();
		}
	};

	@Override
	public void run() {
		long starting_time = System.currentTimeMillis();
		JSONObject response = ProfiloHandler.unBind(getActivity()); 

		// Pads the wait to two seconds from the start: if unBind took 500 ms, waitingTime is 1500
		// and the thread sleeps that long; if it took 2500 ms, the value is -500 and there is no
		// sleep.
		long waitingTime = starting_time - System.currentTimeMillis() + 2000l;
		if(waitingTime > 0){
			try { Thread.sleep(waitingTime); } catch (InterruptedException e) { e.printStackTrace(); }
		}

		progressDialog.dismiss();

		AlertDialog.Builder builder;

		if (response != null){
			
			// A response without "status" throws JSONException, which is caught at the end, and no
			// alert is shown.
			try {
				String error_messagge;

				if (response.getString("status").equals("OK")) {
					// Clearing the field here means the result intent and
					// Impostazioni.setAbbonamento below both receive null.
					abbonamento = null;
					builder = AlertHandler.getAlertDialogBuilder(getActivity(),
						R.string.dialog_name, "Logout completato con successo.", R.string.logout_conferma,
						new Runnable() { public void run() {
							// The callback handed to the builder posts its work to rootView, so
							// setting the result, storing the cleared subscription and finishing
							// the activity happen on the UI thread.
							rootView.post(new Runnable() { public void run() {
								Activity activity = getActivity();
								Intent result_intent = new Intent();
								result_intent.putExtra("action", "LOGIN");
								result_intent.putExtra("abbonamento", abbonamento);
								activity.setResult(Activity.RESULT_OK, result_intent);
								Impostazioni.setAbbonamento(getActivity(), abbonamento);
								activity.finish();
								activity.overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
						}}); }});
					
					// Hides the soft keyboard for this fragment's window before the success alert
					// is shown.
					rootView.post(new Runnable() { public void run() {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

							builder.show();}});
				}
				else {
					// If the response has no "msg", getString throws and the inner catch swallows
					// it, so no alert follows the closed progress dialog.
					try {
						error_messagge = response.getString("msg");
						rootView.post(new Runnable() { public void run() {
							AlertDialog.Builder builder = AlertHandler.getAlertDialogBuilder(getActivity(),
								R.string.app_name, error_messagge, R.string.logout_conferma);
							builder.show();
						}});
					}
					catch (Exception e) { e.printStackTrace(); }
				}
				
			} catch (JSONException e) { e.printStackTrace(); }
		}
		else {			
			// A null response from unBind gets the generic logout_error message.
			rootView.post(new Runnable() { public void run() {			
				AlertDialog.Builder builder = AlertHandler.getAlertDialogBuilder(getActivity(),
					R.string.dialog_name, R.string.logout_error, R.string.logout_conferma);
				builder.show();
			}});
		}

	} // end run
}
