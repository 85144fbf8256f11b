/*
 * Settings screen with a menu list and a fragment container that shows the page for the chosen
 * entry. onCreate fills the menu, restores or defaults the selected index and opens the matching
 * page; list clicks update the selection, record a tracking event and swap the page. The public
 * apri* methods let hosted fragments switch the container to the terms, privacy, forgot-password
 * or already-registered pages, and setAbbonamento stores a subscription on the application object.
 * Tracking starts in onCreate and stops in onDestroy.
 */
package it.solsaren.impostazioni;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.CEDApplication;
import it.taldalor.sfogliatore.utility.AnimationUtility;
import it.taldalor.sfogliatore.utility.Utility;
import it.solsaren.R;
import it.solsaren.android.track.AsyTrack;
import it.solsaren.models.Abbonamento;

import java.util.Locale;

public class Impostazioni extends FragmentActivity {
	private final static String TAG = "Impostazioni";

	private ImpostazioniAdapter adapter;
	/**
	 * Index of the open menu entry; it is saved in onSaveInstanceState and read back on recreation
	 * so the same page reopens.
	 */
	private int posizione_selected = 0;
    private Abbonamento abbonamento = null;

	public static final int REQUEST_CODE = 103;
	public static final String ACTION_REGISTRAZIONE = "REGISTRAZIONE";
	/**
	 * ACTION_LOGIN is sent back as the "action" extra of the result when a login succeeds in
	 * ImpostazioniGiaRegistrato.
	 */
	public static final String ACTION_LOGIN = "LOGIN";

	protected void onCreate(android.os.Bundle savedInstanceState) {
		AsyTrack.getInstance(this).startTrack();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_impostazioni);

        // The caller may pass no subscription; a null abbonamento makes position 0 open the
        // registration profile and sends a null user id with tracking events.
        abbonamento = (Abbonamento) getIntent().getSerializableExtra("abbonamento");

		if (savedInstanceState != null) {
			posizione_selected = savedInstanceState.getInt("selected_position");
		} else {
			// The enter animation runs only on a fresh start, not when the activity is recreated.
			overridePendingTransition(R.anim.move_in_right, R.anim.move_in_right);
		}

		adapter = new ImpostazioniAdapter(getApplicationContext(), R.layout.activity_impostazioni_item);

		// The two literals differ, so this test is true and the profile entry is added; the same
		// constant comparison picks apriPosizione over apriPosizioneLeggo below.
		if (!"ILM".equals("LGO")) {
			adapter.add("Profilo");
		}

		adapter.add("Guida");

		// Entry order must match the index-to-page mapping in apriPosizione: 0 Profilo, 1 Guida, 2
		// FAQ, 3 Contattaci, 4 T&C, 5 Privacy; apriCondizioni and apriInformativa also rely on 4
		// and 5.
		if (!"ILM".equals("LGO")) {
			adapter.add("FAQ");
			adapter.add("Contattaci");
			adapter.add("T&C");
			adapter.add("Privacy");
		}

		ListView listView = (ListView) findViewById(R.id.lista_menu);
		listView.setAdapter(adapter);
		// Highlights the restored entry, or entry 0 on a fresh start.
		adapter.setSelected(posizione_selected);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) { // Hide keyboard

				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}

				posizione_selected = position;
				adapter.setSelected(position);

                // The event label is the entry's title in upper case, e.g. "FAQ" or "GUIDA", with
                // the user id when a subscription is known.
                AsyTrack.getInstance(Impostazioni.this).executeTrack(AsyTrack.EDICOLA_EV,
						adapter.getItem(position).toString().toUpperCase(Locale.ITALIAN), null, null, null,
						abbonamento != null ? abbonamento.getUserid() : null);

				if ("ILM".equals("LGO")) {
					apriPosizioneLeggo(position, adapter.getItem(position));
				} else {
					apriPosizione(position, adapter.getItem(position));
				}
				// Redraws the list so the new selection's highlight shows.
				adapter.notifyDataSetChanged();
				Utility.hideKeyboard(Impostazioni.this);
			}
		});

		findViewById(R.id.btn_chiudi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AnimationUtility.highlight(view);
				finish();
				overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
			}
		});

		if ("ILM".equals("LGO")) {
			apriPosizioneLeggo(posizione_selected, adapter.getItem(posizione_selected));
		} else {
			apriPosizione(posizione_selected, adapter.getItem(posizione_selected));
			// The giaregistrato flag replaces the page opened just above with the
			// already-registered login page; the extra is removed so it is not acted on again when
			// the intent is read later.
			if (getIntent().getBooleanExtra("giaregistrato", false)) {
				apriGiaRegistrato();
				getIntent().removeExtra("giaregistrato");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AsyTrack.getInstance(this).stopTrack();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate and onRestoreInstanceState read.
		outState.putInt("selected_position", posizione_selected);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onCreate has already read this value from the same bundle, so this reassignment does not
		// reopen a page.
		posizione_selected = savedInstanceState.getInt("selected_position");
	}

	/* Apre la posizione selezionata nel menu' */
	private void apriPosizione(int position, String titolo) {
		// Maps the menu index to a page: 0 opens the logged-in view, which receives the
		// subscription as an argument, when the user is logged in, otherwise the profile page; 1
		// to 5 open a web page whose address is passed as the "url" argument. The title bar shows
		// the entry's text.
		Fragment fragment = null;
		((TextView) findViewById(R.id.title_impostazioni)).setText(titolo);
		if (position == 0) {
			if (abbonamento != null && abbonamento.isLoggato()) {
				fragment = new ImpostazioniLoggato();
                Bundle bundle = new Bundle();
                bundle.putSerializable("abbonamento", abbonamento);
                fragment.setArguments(bundle);
			} else {
				fragment = new ImpostazioniProfilo();
			}
		} else if (position > 0) {
			fragment = new ImpostazioniWeb();
			Bundle bundle = new Bundle();
			if (position == 1) {
				bundle.putString("url", "http://tablet.quotidiano.example/_edicola/guida_android.html");
			} else if (position == 2) {
				bundle.putString("url", "http://shop.quotidiano.example/faq");
			} else if (position == 3) {
				bundle.putString("url", "http://shop.quotidiano.example/contatti");
			} else if (position == 4) {
				bundle.putString("url", "http://shop.quotidiano.example/terminiecondizioni");
			} else if (position == 5) {
				bundle.putString("url", "http://shop.quotidiano.example/privacy");
			}
			fragment.setArguments(bundle);
		}

		// The page replaces the one in the container, and the commit is allowed to run after state
		// has been saved.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right, R.anim.move_out_left)
				.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
	}

	private void apriPosizioneLeggo(int position, String titolo) {
		((TextView) findViewById(R.id.title_impostazioni)).setText(titolo);
		// Same mapping as apriPosizione without a profile entry, so each web page sits one index
		// lower: 0 is the guide and 4 the privacy page.
		Fragment fragment = new ImpostazioniWeb();
		Bundle bundle = new Bundle();
		if (position == 0) {
			bundle.putString("url", "http://tablet.quotidiano.example/_edicola/guida_android.html");
		} else if (position == 1) {
			bundle.putString("url", "http://shop.quotidiano.example/faq");
		} else if (position == 2) {
			bundle.putString("url", "http://shop.quotidiano.example/contatti");
		} else if (position == 3) {
			bundle.putString("url", "http://shop.quotidiano.example/terminiecondizioni");
		} else if (position == 4) {
			bundle.putString("url", "http://shop.quotidiano.example/privacy");
		}
		fragment.setArguments(bundle);

		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right, R.anim.move_out_left)
				.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
	}

	public static void setAbbonamento(Activity activity, Abbonamento abbonamento) {
		// The cast requires the application class to be CEDApplication.
		CEDApplication cedApplication = (CEDApplication) activity.getApplication();
		cedApplication.setAbbonamento(abbonamento);
	}

	/* Viene chiamato quando l'abbonato è gia' registrato */
	public void apriGiaRegistrato() {
		// Opened without changing the menu selection, so the highlighted entry stays as it was.
		ImpostazioniGiaRegistrato fragment = new ImpostazioniGiaRegistrato();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right, R.anim.move_out_left)
				.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
	}

	/* Apre la pagina delle condizioni */
	public void apriCondizioni() {
		Fragment fragment = new ImpostazioniWeb();
		Bundle bundle = new Bundle();
		bundle.putString("url", "http://shop.quotidiano.example/terminiecondizioni");
		fragment.setArguments(bundle);

		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right, R.anim.move_out_left)
				.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
		// Highlights the T&C entry by its fixed index, which holds only while the menu keeps the
		// full six-entry order.
		adapter.setSelected(4);
		adapter.notifyDataSetChanged();
	}

	/* Apre la pagina dell'informativa */
	public void apriInformativa() {
		Fragment fragment = new ImpostazioniWeb();
		Bundle bundle = new Bundle();
		bundle.putString("url", "http://shop.quotidiano.example/privacy");
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right, R.anim.move_out_left)
				.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
		// Fixed index of the Privacy entry.
		adapter.setSelected(5);
		adapter.notifyDataSetChanged();
	}

	/* Apre la pagina inmvia password dimenticata */
	public void apriPasswordDimenticata() {
		ImpostazioniPasswordDimenticata fragment = new ImpostazioniPasswordDimenticata();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right, R.anim.move_out_left)
				.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
	}

	public void onBackPressed() {
		// Leaves with the same exit animation as the close button instead of the default back
		// transition.
		finish();
		overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
	};
}
