/*
 * Login page for an already registered subscriber, shown inside Impostazioni. The login button
 * checks that both fields are filled, shows a progress dialog and starts a worker thread on this
 * fragment's run, which calls ProfiloHandler.login and, after a minimum wait, posts the outcome
 * dialog back through rootView. A confirmed successful login returns the subscription as an
 * ACTION_LOGIN result, stores it on the application and closes the activity. Other buttons open
 * the forgot-password page or WebChild with the isEdicolaItaliana flag.
 */
package it.solsaren.impostazioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import it.taldalor.taldalor.utility.AlertHandler;
import it.solsaren.ProfiloHandler;
import it.solsaren.R;
import it.solsaren.WebChild;
import it.solsaren.models.Abbonamento;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpostazioniGiaRegistrato extends Fragment implements Runnable {
	private final static String TAG = "ImpostazioniGiaRegistrato";

	/**
	 * Kept so the worker thread can post UI work through it, since run executes off the main
	 * thread.
	 */
	private View rootView;
	private EditText text_username;
	private EditText text_password;

	private Thread login;
	private ProgressDialog progressDialog;

	private ImageView btn_edicola_italiana;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_profilo_registrato, container, false);

		text_username = (EditText) rootView.findViewById(R.id.text_username);
		text_password = (EditText) rootView.findViewById(R.id.text_password);

		btn_edicola_italiana = (ImageView) rootView.findViewById(R.id.button_edicola_italiana);
		btn_edicola_italiana.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentEdicolaItaliana = new Intent(getActivity(), WebChild.class);
				// The address is passed with its @-prefixed markers unchanged, together with the
				// isEdicolaItaliana flag.
				intentEdicolaItaliana.putExtra("url",
						"http://tablet.quotidiano.example/2014/get_edicola_italiana.php?appname=@APPNAME&appversion=@APPVERSION&deviceid=@UUID&devicetype=android");
				intentEdicolaItaliana.putExtra("isEdicolaItaliana", true);
				startActivity(intentEdicolaItaliana);
			}
		});

		// The forgot-password page is opened through the hosting Impostazioni, so this fragment
		// must be attached to that activity.
		rootView.findViewById(R.id.btn_password_dimenticata).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Impostazioni) getActivity()).apriPasswordDimenticata();
			}
		});

		Button button = (Button) rootView.findViewById(R.id.button_login);
		button.setOnClickListener(login_click);

		return rootView;
	}

	/* Avvia il login con le credenziali inserite */
	private View.OnClickListener login_click = new View.OnClickListener() {
		public void onClick(View view) {
			// trimmed and lower-cased as the registration (ImpostazioniProfilo) stores them
			String username = text_username.getText().toString().trim().toLowerCase(Locale.ITALIAN);
			String password = text_password.getText().toString().trim().toLowerCase(Locale.ITALIAN);

			// Empty after trimming counts as missing, so a field holding only spaces is rejected.
			if (username.equals("") || password.equals("")) {
				Toast.makeText(getActivity(), R.string.profilo_missing_username, Toast.LENGTH_SHORT).show();
			} else {
				progressDialog = AlertHandler.getProgressDialog(getActivity(), R.string.dialog_name, R.string.login_msg);
				progressDialog.show();

				// The thread runs this fragment's run, which reads the fields again instead of
				// receiving these locals.
				login = new Thread(ImpostazioniGiaRegistrato.this);
				login.start();
			}
		}
	};

	@Override
	public void run() {
		long starting_time = System.currentTimeMillis();
		// Applies the same trim and lower-casing as the click handler so the values sent match
		// those checked there.
		JSONObject response = ProfiloHandler.login(getActivity(), text_username.getText().toString().trim()
				.toLowerCase(Locale.ITALIAN), text_password.getText().toString().trim().toLowerCase(Locale.ITALIAN));
		// Pads the wait to at least 2000 ms from the start: a 500 ms call sleeps 1500 ms, while a
		// call over 2000 ms gives a negative value and no sleep.
		long waitingTime = starting_time - System.currentTimeMillis() + 2000;
		if (waitingTime > 0)
			try {
				Thread.sleep(waitingTime);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

		if (response != null) {
			try {
				if (response.getString("status").equals("OK")) { /* Login eseguito correttamente */
					// Reads the logged-in subscription once the login has succeeded; the dialog's
					// confirm action later hands it back.
					final Abbonamento abbonamento = ProfiloHandler.checkLogin(getActivity());

					String msg = "";
					// "msg" is optional on success and the dialog shows an empty message without
					// it; on "KO" it is read unconditionally.
					if (response.has("msg")) {
						msg = response.getString("msg");
					}

					final AlertDialog.Builder builder = AlertHandler.getAlertDialogBuilder(getActivity(), R.string.dialog_name,
							msg, R.string.logout_conferma, new Runnable() {
								public void run() {
									// The confirm action posts to the view so the result is set
									// and the activity finished on the main thread.
									rootView.post(new Runnable() {
										public void run() {
											Activity activity = getActivity();
											Intent result_intent = new Intent();
											result_intent.putExtra("action", Impostazioni.ACTION_LOGIN);
											result_intent.putExtra("abbonamento", abbonamento);
											// Sets the result with ACTION_LOGIN and the
											// subscription, and also stores it through
											// Impostazioni.setAbbonamento, before finishing with
											// the exit animation.
											activity.setResult(Activity.RESULT_OK, result_intent);
                                            Impostazioni.setAbbonamento(getActivity(), abbonamento);
											activity.finish();
											activity.overridePendingTransition(R.anim.move_out_right,
													R.anim.move_out_right);
										}
									});
								}
							});

					// Dismissing the progress dialog, hiding the keyboard and showing the outcome
					// are posted because they must run on the main thread.
					rootView.post(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide keyboard
							builder.show();
						}
					});
				} else if (response.getString("status").equals("KO")) { /* Login non eseguito correttamente */
					String msg = response.getString("msg");

					final AlertDialog.Builder builder = AlertHandler.getAlertDialogBuilder(getActivity(), R.string.dialog_name, msg,
							R.string.logout_conferma);
					rootView.post(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getView().getWindowToken(), 0); // Hide keyboard
							builder.show();
						}
					});
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else {
			// A null response gets the fixed login_error message instead of text from the server.
			rootView.post(new Runnable() {
				public void run() {
					progressDialog.dismiss();
					final AlertDialog.Builder builder = AlertHandler.getAlertDialogBuilder(getActivity(), R.string.dialog_name,
							R.string.login_error, R.string.logout_conferma);
					builder.show();
				}
			});
		}
	}
}
