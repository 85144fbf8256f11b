package it.solsaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import it.CEDApplication;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.solsaren.android.track.AsyTrack;
import it.solsaren.impostazioni.Impostazioni;
import it.solsaren.main.Main;
import it.solsaren.models.Abbonamento;
import it.solsaren.models.Issue;
import it.solsaren.models.ToolbarButton;

import java.util.ArrayList;

/**
 * Newsstand: hosts the Main fragment with the issues and toolbar received from SplashScreen, and
 * opens the issues in the reader (LoaderSfoglio).
 */
public class Edicola extends FragmentActivity {

	public static final String TAG = "Edicola";

	// istanza corrente, usata da apriUltimaIssue (chiamata dopo un acquisto Amazon)
	private static Edicola activity_edicola;

	private ArrayList<Issue> issues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edicola);

		activity_edicola = this;

		// impostazioni (profilo, login, guida...): anche offline
		findViewById(R.id.btn_impostazioni).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AsyTrack.getInstance(Edicola.this).executeTrack(AsyTrack.EDICOLA_EV, AsyTrack.PROFILO_DET, null, null,
						null, getAbbonamento() == null ? null : getAbbonamento().getUserid());
				Intent intent = new Intent(Edicola.this, Impostazioni.class);
				intent.putExtra("abbonamento", getAbbonamento());
				startActivityForResult(intent, Impostazioni.REQUEST_CODE);
			}
		});

		issues = (ArrayList<Issue>) getIntent().getSerializableExtra("issues");
		ArrayList<ToolbarButton> toolbarButtons = (ArrayList<ToolbarButton>) getIntent()
				.getSerializableExtra("toolbarButtons");

		if (savedInstanceState == null) {
			// alla ricreazione vale l'abbonamento gia' salvato (puo' essere cambiato da login/logout)
			((CEDApplication) getApplication()).setAbbonamento((Abbonamento) getIntent()
					.getSerializableExtra("abbonamento"));
		}

		// Main non funziona senza issue: offline (feed non scaricato) mostra solo il messaggio
		if (issues == null || issues.isEmpty()) {
			findViewById(R.id.text_edicola_offline).setVisibility(View.VISIBLE);
			return;
		}

		// alla ricreazione il FragmentManager ripristina Main con i suoi argomenti
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("issues", issues);
			bundle.putSerializable("toolbarButtons", toolbarButtons);
			bundle.putInt("issue_selected", 0);
			bundle.putInt("edizione_selected", 0);

			Main main = new Main();
			main.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.container_edicola, main).commit();
		}
	}

	/* Login, logout e registrazione: l'abbonamento restituito (null dopo logout e registrazione) e' il nuovo */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Impostazioni.REQUEST_CODE && resultCode == RESULT_OK) {
			String action = data.getStringExtra("action");
			if (Impostazioni.ACTION_LOGIN.equals(action) || Impostazioni.ACTION_REGISTRAZIONE.equals(action))
				((CEDApplication) getApplication()).setAbbonamento((Abbonamento) data.getSerializableExtra("abbonamento"));
		}
	}

	public Abbonamento getAbbonamento() {
		return ((CEDApplication) getApplication()).getAbbonamento();
	}

	public static void apriIssue(Activity activity, String testata, String issue, String edizione) {
		apriIssue(activity, testata, issue, edizione, null, null);
	}

	/* Apre l'issue nello sfogliatore; pagina e articoloId possono essere null */
	public static void apriIssue(Activity activity, String testata, String issue, String edizione, String pagina,
			String articoloId) {
		Abbonamento abbonamento = ((CEDApplication) activity.getApplication()).getAbbonamento();
		String userID = abbonamento == null ? null : abbonamento.getUserid();
		LoaderSfoglio.startSfoglio(activity, userID, testata, issue, edizione, Config.GET_TIMONE,
				Config.GET_ARRICCHIMENTI, Config.URL_DEPLOY, Config.PDF_SECRET, Config.BASE_URL, pagina, articoloId);
	}

	/* Apre l'ultima issue: la prima del feed, con la sua prima edizione (come la copertina di Main) */
	public static void apriUltimaIssue() {
		if (activity_edicola == null || activity_edicola.issues == null || activity_edicola.issues.isEmpty())
			return;
		Issue issue = activity_edicola.issues.get(0);
		apriIssue(activity_edicola, issue.getTestata(), issue.getIssue(),
				issue.getEdizioni_disponibili().get(0).getCodice());
	}
}
