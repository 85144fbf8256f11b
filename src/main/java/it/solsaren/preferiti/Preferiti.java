/*
 * Shows the saved favourite articles: a drawer list of groups and their rows, and the selected
 * article rendered as HTML in a WebView. refreshPreferiti loads the flat header-and-row list from
 * DBPreferiti and hands it to a PreferitiAdapter. selected_preferito is the shared index into that
 * list: the adapter highlights it and apriPreferito renders it, and item clicks, deletions and
 * saved state all update it. The layout may lack a DrawerLayout, so every drawer call is guarded
 * by a null check.
 */
package it.solsaren.preferiti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import it.taldalor.sfogliatore.utility.FileReader;
import it.taldalor.sfogliatore.utility.AnimationUtility;
import it.taldalor.sfogliatore.utility.Utility;
import it.solsaren.R;
import it.solsaren.models.Preferito;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Objects;

public class Preferiti extends Activity {

	private static final String TAG = "Preferiti";

	/**
	 * Index into preferiti, not a ListView position, and it must point at a row rather than a
	 * header; the default 1 is the first row after the leading header.
	 */
	private int selected_preferito = 1;
	
	public static final int REQUEST_CODE = 301;

	private LinkedList<Preferito> preferiti;

	private WebView web_preferito;

	private DrawerLayout drawer_layout;

	private ListView list_menu;

	private PreferitiAdapter adapter_preferiti;

	private ImageView btn_cancella_articolo;
	
	private ImageView menu_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preferiti);

		drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);

		list_menu = (ListView) findViewById(R.id.left_drawer);

		web_preferito = (WebView) findViewById(R.id.articolo_digitale);

		// Only a fresh start plays the entry animation; after recreation the saved index replaces
		// the default.
		if (savedInstanceState == null) {
			overridePendingTransition(R.anim.move_in_right, R.anim.move_in_right);
		} else {
			selected_preferito = savedInstanceState.getInt("selected_preferito");
		}

		findViewById(R.id.btn_chiudi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				finish();
				overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
			}
		});
		
		btn_cancella_articolo = (ImageView) findViewById(R.id.btn_cancella_articolo);
		
		menu_button = (ImageView) findViewById(R.id.menu_button);

		btn_cancella_articolo.setOnClickListener(cancella_articolo);

		menu_button.setOnClickListener(menu_click);
		
		// The header view is added before refreshPreferiti calls setAdapter, because older
		// ListView versions refuse addHeaderView after that; it also shifts every click position
		// by one.
		list_menu.addHeaderView(getLayoutInflater().inflate(R.layout.activity_preferiti_header, null));

		// carico lista preferiti
		refreshPreferiti();

		// With items present, the drawer opens only on a fresh start, so rotating the screen does
		// not pop it open again.
		if (preferiti.size() > 0) {

			// mostro menu' laterale iniziale
			if (savedInstanceState == null && drawer_layout != null) {
				drawer_layout.openDrawer(list_menu);
			}

			// imposto l'elemento selezionato nel menu'
			adapter_preferiti.setPreferitoSelected(selected_preferito);

			// apro l'articolo selezionato
			apriPreferito();

		} else if (drawer_layout != null) // se la lista e' vuota blocco il cassetto laterale
		{
			// With nothing to show, the drawer is locked shut so it cannot be swiped open over an
			// empty list.
			drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
    /*
       recupero lista elementi tabella preferiti di configurazione.db
     */
	private void refreshPreferiti() {
		/*
               recupero lista preferiti
         */
		preferiti = DBPreferiti.caricaPreferiti(this);

		if (preferiti != null) {
			// setto la lista in un adapter da visualizzare
			adapter_preferiti = new PreferitiAdapter(preferiti);
			adapter_preferiti.setPreferitoSelected(selected_preferito);
			list_menu.setAdapter(adapter_preferiti);
			list_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Tapping the list's own header view gives position 0, so get(-1) throws and
					// the catch below ignores the tap; taps on group headers are ignored by the
					// isHeader check.
					try {
						// position - 1 per la header view della lista
						Preferito preferito = preferiti.get(position - 1);

						// se e' un elemento
						if (!preferito.isHeader()) {
							// imposto l'elemento selezionato nell'adapter del menu'
							adapter_preferiti.setPreferitoSelected(position - 1);
							// Without this, the old highlight stays drawn until the list next
							// redraws.
							adapter_preferiti.notifyDataSetChanged();
							// salvo elemento attuale
							selected_preferito = position - 1;
							// apro il preferito selezionato
							if (preferiti.size() > 0)
								apriPreferito();
							// chiudo menu
							if (drawer_layout != null)
								drawer_layout.closeDrawer(list_menu);
						}
					} catch (IndexOutOfBoundsException ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		// Runs on every refresh, so deleting the last favourite swaps the article area for the
		// empty message.
		if (preferiti.size() > 0) {
			findViewById(R.id.container_vuoto).setVisibility(View.GONE);
			findViewById(R.id.container_articolo).setVisibility(View.VISIBLE);

		} else {
			// On extra-large screens the list itself is also hidden when empty.
			if (Utility.isXLargeScreen(getApplicationContext())) {
				list_menu.setVisibility(View.GONE);
			}
			findViewById(R.id.container_vuoto).setVisibility(View.VISIBLE);
			findViewById(R.id.container_articolo).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_preferito", selected_preferito);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selected_preferito = savedInstanceState.getInt("selected_preferito");
	}
    /*
        apre il preferito selezionato
     */
	private void apriPreferito() {

		// selected_preferito must be a valid index into preferiti; callers only reach this when
		// the list is non-empty.
		Preferito preferito = preferiti.get(selected_preferito);
		
		String html = "";
		
		try {
			// Each value is put in as it is, and a missing one as empty text.
			html = FileReader.read_file_from_assets(this, "articolo_preferiti/preferiti.html");
			html = html.replace("__TESTATA__", Objects.toString(preferito.getTestata_descrizione(), ""));
			html = html.replace("__ISSUEDESCRIZIONE__", Objects.toString(preferito.getIssue_descrizione(), ""));
			html = html.replace("__EDIZIONE__", Objects.toString(preferito.getEdizione_descrizione(), ""));
			html = html.replace("__PAGINA__", Objects.toString(preferito.getPagina(), ""));
			html = html.replace("__OCCHIELLO__", Objects.toString(preferito.getOcchiello(), ""));
			html = html.replace("__TITOLO__", Objects.toString(preferito.getTitolo(), ""));
			html = html.replace("__SOTTOTITOLO__", Objects.toString(preferito.getSottotitolo(), ""));
			html = html.replace("__FIRMA__", Objects.toString(preferito.getFirma(), ""));
			html = html.replace("__TESTO__", Objects.toString(preferito.getTesto(), ""));
		} catch (IOException e) {
			// If the template can't be read, html stays empty and the WebView shows a blank page.
			e.printStackTrace();
		}
		
		// The template's own asset URL is the base, so relative links and resources in the HTML
		// resolve from articolo_preferiti/.
		web_preferito.loadDataWithBaseURL("file:///android_asset/articolo_preferiti/preferiti.html", html, "text/html", "UTF-8", null);
	}

	View.OnClickListener cancella_articolo = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// mostro messaggio di avviso
			AnimationUtility.highlight(v);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(Preferiti.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.dialog_name);
			builder.setMessage("Eliminare questo articolo dai preferiti?");
			builder.setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					// The list is reloaded from the database rather than edited in place, so the
					// header of a group left with no rows disappears too.
					if (DBPreferiti.deletePreferito(Preferiti.this, preferiti.get(selected_preferito))) {
						// ricarico lista preferiti
						refreshPreferiti();
						// apro l'articolo selezionato
						if (preferiti.size() > 0) {
							// Moves back one index, to the last item when past the end; on a header it
							// moves back once more, to the last row of the issue before (index 1 is
							// always a row, and so is the item before any later header).
							selected_preferito = Math.max(1, Math.min(selected_preferito - 1, preferiti.size() - 1));
							if (preferiti.get(selected_preferito).isHeader()) {
								selected_preferito--;
							}
							// refreshPreferiti replaced the adapter, so the selection has to be
							// set again on the new one.
							adapter_preferiti.setPreferitoSelected(selected_preferito);
							apriPreferito();
						}
					}
				}
			});
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	};

	/**
	 * scatenata quand si preme sul menu
	 * 
	 * @param view
	 */
	private void menuAction(View view) {

		AnimationUtility.highlight(view);

		// The menu button does nothing when the list is empty, when there is no drawer, or when
		// the drawer is already open.
		if (preferiti.size() > 0 && drawer_layout != null && !drawer_layout.isDrawerOpen(list_menu)) {

			drawer_layout.openDrawer(list_menu);
		}
	}

	private View.OnClickListener menu_click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			menuAction(view);
		}
	};

	@Override
	public void onBackPressed() {

		// chiudo il menu laterale se ce l'ho
		if (drawer_layout != null && drawer_layout.isDrawerOpen(list_menu)) {
			drawer_layout.closeDrawer(list_menu);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
		}
	}
}
