/*
 * Collects registration details, checks them on the UI thread and registers the user on a worker
 * thread. onCreateView binds the fields, turns two phrases of the consent text into links handled
 * by the hosting Impostazioni activity, and wires the register and already-registered buttons. The
 * register listener checks username, password, confirmation, optional email and both consent pairs
 * in order, showing the first failure. If all checks pass, it shows a progress dialog and starts a
 * thread on this fragment. run re-reads the fields, calls ProfiloHandler.registrazione, keeps the
 * dialog up for at least two seconds, and on an OK status finishes the activity with a
 * REGISTRAZIONE result.
 */
package it.solsaren.impostazioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.taldalor.taldalor.utility.AlertHandler;
import it.solsaren.ProfiloHandler;
import it.solsaren.R;
import it.solsaren.models.Abbonamento;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpostazioniProfilo extends Fragment implements Runnable {
	
	private Thread registrazione;
    private ProgressDialog progressDialog;

	private EditText text_username;
	private EditText text_password;
	private EditText text_conferma_password;
	private EditText text_email;
	private TextView txt_informativa;
	private RadioGroup ragioGroup1;
	private RadioGroup ragioGroup2;
	private static RadioButton checkCondizioniAccetto;
	private static RadioButton checkCondizioniNonAccetto;
	private static RadioButton checkPrivacyAccetto;
	private static RadioButton checkPrivacyNonAccetto;

	private final String TAG = "ImpostazioniProfilo";
	private View rootView;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_profilo, container, false);
		
        text_username = (EditText) rootView.findViewById(R.id.text_username);
        text_password = (EditText) rootView.findViewById(R.id.text_password);
        text_conferma_password = (EditText) rootView.findViewById(R.id.text_conferma_password);
        text_email = (EditText) rootView.findViewById(R.id.text_email);
        // These four fields are static, so they hold the buttons of the most recently created
        // view, and run reads them from there.
        checkCondizioniAccetto = (RadioButton) rootView.findViewById(R.id.radio_primo_yes);
        checkCondizioniNonAccetto = (RadioButton) rootView.findViewById(R.id.radio_primo_no);
        checkPrivacyAccetto = (RadioButton) rootView.findViewById(R.id.radio_secondo_yes);
        checkPrivacyNonAccetto = (RadioButton) rootView.findViewById(R.id.radio_secondo_no);

        String testo;
        txt_informativa = (TextView) rootView.findViewById(R.id.txt_informativa_primo_blocco);
        // The link words are wrapped in '$' and '%' to find their offsets, then the markers are
        // removed. The first pair is stripped before "Informativa" is marked, so each start is an
        // offset in the final text and each end is its '%' less the '$' before it. If the text
        // itself contains '$' or '%', or lacks either phrase, the offsets are wrong, and setSpan throws.
        testo = txt_informativa.getText().toString().replace("Condizioni Generali", "$Condizioni Generali%");
        int inizioCondizioni=testo.indexOf("$"); 	// indice inizio link condizioni generali
        // End of that link, once the '$' before it is removed.
        int fineCondizioni=testo.indexOf("%") - 1;	// indice fine link condizioni generali
        testo = testo.replace("$","").replace("%","").replace("Informativa", "$Informativa%");
        int inizioInformativa=testo.indexOf("$"); 	// indice inizio link informativa
        int fineInformativa=testo.indexOf("%") - 1;	// indice fine link informativa
        testo = testo.replace("$","").replace("%","");
        SpannableString span = new SpannableString(testo);

        // Both link handlers cast the host to Impostazioni, so a tap inside any other activity
        // throws ClassCastException.
        ClickableSpan clickSpanCondizioni = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((Impostazioni) getActivity()).apriCondizioni();
            }
        };

        ClickableSpan clickSpanInformativa = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((Impostazioni) getActivity()).apriInformativa();
            }
        };
        // With the text "Leggi Condizioni Generali", '$' lands at 6 and '%' at 26, so the span
        // runs from 6 to 25 (end exclusive), exactly the 19 characters of the phrase.
        span.setSpan(clickSpanCondizioni,inizioCondizioni, fineCondizioni, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(clickSpanInformativa,inizioInformativa, fineInformativa, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_informativa.setText(span);
        // LinkMovementMethod is what lets taps on the text reach the ClickableSpans.
        txt_informativa.setMovementMethod(LinkMovementMethod.getInstance());

    	Button btn_registrazione = (Button) rootView.findViewById(R.id.btn_registrazione);
    	btn_registrazione.setOnClickListener(click_registrati);
    	
        // Opens the already-registered screen through the host activity, with the same
        // Impostazioni cast.
        rootView.findViewById(R.id.btn_giaregistrato).setOnClickListener(
        	new View.OnClickListener() { public void onClick(View v) { 
        		((Impostazioni) getActivity()).apriGiaRegistrato();
        	}
        });

		return rootView;
	}

    /**
     * Valida i campi del modulo e avvia la registrazione.
     */
    private View.OnClickListener click_registrati = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String username = text_username.getText().toString().trim().toLowerCase(Locale.ITALIAN);
            // The password is lower-cased before validating and sending, as the login does, so its
            // case does not matter.
            String password = text_password.getText().toString().trim().toLowerCase(Locale.ITALIAN);
            // The confirmation is trimmed and lower-cased like the password, so "Abc123" and
            // "abc123 " count as equal.
            String password_conferma = text_conferma_password.getText().toString().trim().toLowerCase(Locale.ITALIAN);
            // The email is optional: an empty field skips the format check below.
            String email = text_email.getText().toString().trim().toLowerCase(Locale.ITALIAN);
            
            
            // Checks run in order and only the first failure is reported; for example, a short
            // username hides a mismatched confirmation until the username is fixed.
            if(!checkUsername(username)) {
            	alert(R.string.registrazione_username);
            }
            else if (!checkPassword(password)) {
	            alert(R.string.registrazione_password);
            }
            else if (!password.equals(password_conferma)) {
            	alert(R.string.registrazione_passwordconferma);
            }
            else if (!email.equals("") && !checkEmail(email)) {
            	alert(R.string.registrazione_email);
            }
            else if (!checkRadioButton(
            	checkCondizioniAccetto, checkCondizioniNonAccetto,checkPrivacyAccetto, checkPrivacyNonAccetto)) {
            	alert(R.string.registrazione_radiobutton);
            }
            else {
            	// The dialog is assigned before the thread starts because run dismisses it.
            	progressDialog = AlertHandler.getProgressDialog(getActivity(), 
    					R.string.dialog_name, R.string.registrazione_msg);
    			progressDialog.show();
    			
            	registrazione = new Thread(ImpostazioniProfilo.this);
				registrazione.start();
            }
		}
    };

    /**
     * Mostra un messaggio all'utente
     */
    private void alert(int message) {
    	// Shows a message resource in the standard dialog with the logout_conferma button.
    	AlertDialog.Builder builder = AlertHandler.getAlertDialogBuilder(getActivity(), 
            R.string.dialog_name, message, R.string.logout_conferma);
		builder.show();
    }

	private boolean checkPassword(String password) {
		// matches tests the whole string: 6 to 16 ASCII letters or digits, so "abc12" fails,
		// "abc123" passes, and accented letters fail.
		return password.matches("[a-zA-Z0-9]{6,16}$");
	}

	// controllo sui RadioButton
	private boolean checkRadioButton (RadioButton check1, RadioButton check2,
		RadioButton check3, RadioButton check4) {

		// True when one of the first two and one of the last two are checked; choosing "do not
		// accept" still passes, and run then sends that consent as false.
		return (check1.isChecked() || check2.isChecked() || check3.isChecked() || check4.isChecked()) &&
			(check1.isChecked() || check2.isChecked()) &&
			(check3.isChecked() || check4.isChecked());
	}

	// controllo mail
	private boolean checkEmail(String mail) {
		return mail.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
	}

	private boolean checkUsername(String username) {
		// Same rule as the password: 6 to 16 ASCII letters or digits.
		return username.matches("[a-zA-Z0-9]{6,16}$");
	}

	@Override
	public void run() {
		
		// The fields are read again here, with the same trimming and lower-casing used in
		// validation.
		String username = text_username.getText().toString().trim().toLowerCase(Locale.ITALIAN);
        String password = text_password.getText().toString().trim().toLowerCase(Locale.ITALIAN);
        String email = text_email.getText().toString().trim().toLowerCase(Locale.ITALIAN);

		long starting_time = System.currentTimeMillis();

		// Each consent is true only if its accept button is checked.
		boolean consenso1 = checkCondizioniAccetto.isChecked();
        boolean consenso2 = checkPrivacyAccetto.isChecked();
		
		JSONObject response = ProfiloHandler.registrazione(
			getActivity(), 
			username,
			password,
			email,
			consenso1,
			consenso2);

		// Two-second floor: a 1200 ms call leaves 800 ms of sleep, while a call over 2000 ms gets
		// none.
		long waitingTime = starting_time - System.currentTimeMillis() + 2000l;
		if(waitingTime > 0){
			try { Thread.sleep(waitingTime); } catch (InterruptedException e) {}
		}

		// Dismissal is posted through the username field so it runs on the UI thread.
		text_username.post(new Runnable() { public void run() {
			progressDialog.dismiss();
		}});

		AlertDialog.Builder builder;
		
		if (response != null){
			try {
								
				if (response.getString("status").equals("OK")) {
					
					builder = AlertHandler.getAlertDialogBuilder(
						getActivity(),R.string.dialog_name, R.string.profilo_registrazione_completata, 
						R.string.logout_conferma, new Runnable() { 
							public void run() { 
								// The confirmation callback posts to the UI thread, sets an OK
								// result with action REGISTRAZIONE and a null Abbonamento, then
								// finishes the activity with the exit animation.
								text_username.post(new Runnable() { public void run() { 
							
								Abbonamento abbonamento = null;
								
								Activity activity = getActivity();
								Intent result_intent = new Intent();
								result_intent.putExtra("action", "REGISTRAZIONE");
								result_intent.putExtra("abbonamento", abbonamento);
								activity.setResult(Activity.RESULT_OK, result_intent);
								activity.finish();
								activity.overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);

						}}); }});
				
					text_username.post(new Runnable() { public void run() { builder.show(); }});
				}
				else {
					// A non-OK response without "msg" throws JSONException here, which is caught
					// below, so no alert is shown.
					String msg = response.getString("msg");
					
					builder = AlertHandler.getAlertDialogBuilder(getActivity(), 
				            R.string.dialog_name, msg, R.string.logout_conferma);
					text_username.post(new Runnable() { public void run() { builder.show(); }});
				}
				
			} catch (JSONException e) { e.printStackTrace(); }
		}
		else {

			// A null response shows the generic registrazione_error message.
			builder = AlertHandler.getAlertDialogBuilder(getActivity(), 
				R.string.dialog_name, R.string.registrazione_error, R.string.logout_conferma);
			
			text_username.post(new Runnable() { public void run() { builder.show(); }});
		}

	}

	
}
