package it.solsaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.CEDApplication;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.solsaren.amazon.AmazonPayment;
import it.solsaren.android.track.AsyTrack;
import it.solsaren.arretrati.ListaEdizioniAdapter;
import it.solsaren.arretrati.NumeriAdapter;
import it.solsaren.impostazioni.Impostazioni;
import it.solsaren.main.Main;
import it.solsaren.models.Abbonamento;
import it.solsaren.models.Edizione;
import it.solsaren.models.Issue;
import it.solsaren.models.ToolbarButton;
import it.solsaren.preferiti.Preferiti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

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

		// Amazon (Kindle): le risposte degli acquisti arrivano all'osservatore di questa edicola
		if (AmazonPayment.isEnabled())
			AmazonPayment.registerObserver(this);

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

		// archivio, arretrati, preferiti e aggiornamento: anche offline
		initMenuEdicola();

		issues = (ArrayList<Issue>) getIntent().getSerializableExtra("issues");
		ArrayList<ToolbarButton> toolbarButtons = (ArrayList<ToolbarButton>) getIntent()
				.getSerializableExtra("toolbarButtons");

		if (savedInstanceState == null) {
			// alla ricreazione vale l'abbonamento gia' salvato (puo' essere cambiato da login/logout)
			((CEDApplication) getApplication()).setAbbonamento((Abbonamento) getIntent()
					.getSerializableExtra("abbonamento"));
		}

		// Main non funziona senza issue: offline (feed non scaricato) mostra il messaggio e l'archivio
		if (issues == null || issues.isEmpty()) {
			findViewById(R.id.text_edicola_offline).setVisibility(View.VISIBLE);
			mostraArchivio();
			return;
		}

		// alla ricreazione il FragmentManager ripristina Main con i suoi argomenti
		if (savedInstanceState == null)
			mostraMain(toolbarButtons);
	}

	/* Main con le issue e la toolbar; dopo l'aggiornamento sostituisce quello che c'era */
	private void mostraMain(ArrayList<ToolbarButton> toolbarButtons) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("issues", issues);
		bundle.putSerializable("toolbarButtons", toolbarButtons);
		bundle.putInt("issue_selected", 0);
		bundle.putInt("edizione_selected", 0);

		Main main = new Main();
		main.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.container_edicola, main).commit();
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
		// aggiornamento riuscito (senza risultato l'edicola resta com'era)
		if (requestCode == ReloadEdicola.REQUEST_RELOAD && resultCode == RESULT_OK)
			ricaricaEdicola(data);
		// numeri speciali: esito di CheckSpeciali
		if (requestCode == CheckSpeciali.REQUEST_CODE && resultCode == RESULT_OK)
			esitoCheckSpeciali(data);
	}

	public Abbonamento getAbbonamento() {
		return ((CEDApplication) getApplication()).getAbbonamento();
	}

	public static void apriIssue(Activity activity, String testata, String issue, String edizione) {
		apriIssue(activity, testata, issue, edizione, null, null);
	}

	/* Apre l'issue nello sfogliatore; pagina e articoloId possono essere null. Un numero speciale passa da CheckSpeciali */
	public static void apriIssue(Activity activity, String testata, String issue, String edizione, String pagina,
			String articoloId) {
		if (Config.SPECIALI_TESTATA.equals(testata)) {
			checkSpeciali(activity, testata, issue, edizione);
			return;
		}
		apriSfoglio(activity, testata, issue, edizione, pagina, articoloId);
	}

	private static void apriSfoglio(Activity activity, String testata, String issue, String edizione, String pagina,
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

	/* ------------------------------ numeri speciali e paywall */

	/* CheckSpeciali decide se il dispositivo puo' leggere lo speciale: l'esito arriva in onActivityResult */
	private static void checkSpeciali(Activity activity, String testata, String issue, String edizione) {
		Intent intent = new Intent(activity, CheckSpeciali.class);
		intent.putExtra("issue", issue);
		intent.putExtra("testata", testata);
		intent.putExtra("edizione", edizione);
		activity.startActivityForResult(intent, CheckSpeciali.REQUEST_CODE);
	}

	/* Speciale consentito: lo apre; altrimenti il paywall (quello Kindle dove Amazon e' attivo) */
	private void esitoCheckSpeciali(Intent data) {
		String action = data.getStringExtra(CheckSpeciali.ACTION);
		if (CheckSpeciali.ACTION_APRI_ISSUE.equals(action))
			apriSfoglio(this, data.getStringExtra("testata"), data.getStringExtra("issue"), data.getStringExtra("edizione"),
					null, null);
		else if (CheckSpeciali.ACTION_PAYWALL.equals(action))
			startActivity(new Intent(this, AmazonPayment.isEnabled() ? Paywall_Kindle.class : Paywall.class));
	}

	/* ------------------------------ archivio, arretrati, preferiti e aggiornamento */

	private void initMenuEdicola() {
		findViewById(R.id.btn_archivio).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				track(AsyTrack.ARCHIVIO_DET);
				mostraArchivio();
			}
		});
		findViewById(R.id.btn_arretrati).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mostraArretrati();
			}
		});
		if (Config.MOSTRA_PREFERITI)
			findViewById(R.id.btn_preferiti).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					track(AsyTrack.PREFERITI_DET);
					startActivityForResult(new Intent(Edicola.this, Preferiti.class), Preferiti.REQUEST_CODE);
				}
			});
		else
			findViewById(R.id.btn_preferiti).setVisibility(View.GONE);
		findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Edicola.this, ReloadEdicola.class), ReloadEdicola.REQUEST_RELOAD);
			}
		});
		findViewById(R.id.btn_chiudi_lista).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.container_lista).setVisibility(View.GONE);
			}
		});
	}

	private void track(String dettaglio) {
		AsyTrack.getInstance(this).executeTrack(AsyTrack.EDICOLA_EV, dettaglio, null, null, null,
				getAbbonamento() == null ? null : getAbbonamento().getUserid());
	}

	/* I numeri scaricati (DBArchivio), per testata ed edizione; si possono eliminare */
	private void mostraArchivio() {
		mostraLista("Archivio", DBArchivio.getMenu(this), true);
	}

	/* I numeri arretrati del server (DBArretrati, riempito dal feed degli arretrati), con le copertine */
	private void mostraArretrati() {
		mostraLista("Arretrati", new DBArretrati(this).get_menu(), false);
	}

	private void mostraLista(String titolo, LinkedList<Edizione> edizioni, final boolean archivio) {
		findViewById(R.id.container_lista).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.text_titolo_lista)).setText(titolo);
		final ListaEdizioniAdapter adapter = new ListaEdizioniAdapter(edizioni);
		ListView list = (ListView) findViewById(R.id.list_edizioni_lista);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!((Edizione) adapter.getItem(position)).isHeader()) {
					adapter.setSelected(position);
					adapter.notifyDataSetChanged();
					mostraNumeri(adapter.getItemSelected(), archivio);
				}
			}
		});
		mostraNumeri(adapter.getItemSelected(), archivio);
	}

	/* I numeri dell'edizione (null: nessuna); un tocco apre il numero nello sfogliatore */
	private void mostraNumeri(Edizione edizione, boolean archivio) {
		LinkedList<HashMap<String, String>> numeri = new LinkedList<HashMap<String, String>>();
		if (edizione != null && archivio)
			numeri = DBArchivio.getIssue(this, edizione.getCodice_testata(), edizione.getCodice(), edizione.getDescrizione());
		else if (edizione != null)
			numeri = new DBArretrati(this).getIssue(edizione.getCodice_testata(), edizione.getCodice(), edizione.getDescrizione());

		final NumeriAdapter adapter = new NumeriAdapter(numeri, archivio ? null : Config.GET_COVER_ARRETRATI,
				archivio ? elimina_numero : null);
		GridView grid = (GridView) findViewById(R.id.grid_numeri_lista);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> numero = adapter.getItem(position);
				apriIssue(Edicola.this, numero.get("testata"), numero.get("issue"), numero.get("edizione"));
			}
		});
		findViewById(R.id.text_lista_vuota).setVisibility(numeri.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/* Elimina dall'archivio il numero del bottone, dopo conferma */
	private View.OnClickListener elimina_numero = new View.OnClickListener() {
		public void onClick(View v) {
			final HashMap<String, String> numero = (HashMap<String, String>) v.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(Edicola.this);
			builder.setTitle(R.string.dialog_name);
			builder.setMessage("Eliminare questo numero dall'archivio?");
			builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DBArchivio.deleteIssue(Edicola.this, numero.get("testata"), numero.get("edizione"), numero.get("issue"));
					mostraArchivio();
				}
			});
			builder.setNegativeButton("Annulla", null);
			builder.show();
		}
	};

	/* Feed riscaricati da ReloadEdicola: l'edicola li mostra (senza issue resta com'era, Main non funziona senza) */
	private void ricaricaEdicola(Intent data) {
		((CEDApplication) getApplication()).setAbbonamento((Abbonamento) data.getSerializableExtra("abbonamento"));
		ArrayList<Issue> nuove = (ArrayList<Issue>) data.getSerializableExtra("issues");
		if (nuove == null || nuove.isEmpty())
			return;
		// alla ricreazione onCreate legge i feed nuovi
		getIntent().putExtras(data);
		issues = nuove;
		findViewById(R.id.text_edicola_offline).setVisibility(View.GONE);
		findViewById(R.id.container_lista).setVisibility(View.GONE);
		mostraMain((ArrayList<ToolbarButton>) data.getSerializableExtra("toolbarButtons"));
	}
}
