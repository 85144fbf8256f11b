/*
 * Reads every article of the opened issue into memory once, at creation, from the page XMLs sorted
 * by page number. After that, each change in the query box refilters that list into the adapter.
 * Loading runs before the adapter exists, and cerca needs the adapter. This is safe because cerca
 * is only reached through the text listener added afterwards.
 */
package it.taldalor.sfogliatore.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.FlipConfig;
import it.taldalor.sfogliatore.timone.articoli.Articolo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Ricerca negli articoli del numero aperto (testata, edizione, issue negli extra), letti dagli XML
 * delle pagine gia' scaricati (<cartella del numero>/<pgnum>.xml). Un tocco su un risultato
 * restituisce la pagina (da 1) nell'extra int "pagina".
 */
public class Search extends Activity {

	private static class Risultato {
		int pagina;
		String titolo;
		String testo;

		@Override
		public String toString() {
			// ArrayAdapter with simple_list_item_1 shows this string as the row text, e.g. "Pag. 3
			// - Titolo".
			return "Pag. " + pagina + " - " + titolo;
		}
	}

	private ArrayList<Risultato> articoli = new ArrayList<Risultato>();
	private ArrayAdapter<Risultato> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		String testata = getIntent().getStringExtra("testata");
		String edizione = getIntent().getStringExtra("edizione");
		String issue = getIntent().getStringExtra("issue");
		// The folder path goes testata, issue, edizione, the order the reader's download folder
		// uses.
		caricaArticoli(new File(FlipConfig.getSrcRoot(this) + "/" + testata + "/" + issue + "/" + edizione + "/"));

		adapter = new ArrayAdapter<Risultato>(this, android.R.layout.simple_list_item_1);
		ListView lista = (ListView) findViewById(R.id.search_list);
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("pagina", adapter.getItem(position).pagina);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		EditText query = (EditText) findViewById(R.id.search_query);
		query.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				cerca(s.toString());
			}
		});
	}

	// legge gli articoli da tutti gli XML delle pagine (<pgnum>.xml), in ordine di pagina
	private void caricaArticoli(File cartella) {
		// An Integer key sorts pages numerically, so 2.xml comes before 10.xml, where a name sort
		// would put 10 first.
		TreeMap<Integer, File> pagine = new TreeMap<Integer, File>();
		File[] files = cartella.listFiles();
		// Only names made purely of digits plus ".xml", and only non-empty files, are taken.
		// "12.xml" becomes page 12, while "12_low.xml" or an empty "13.xml" is skipped.
		if (files != null)
			for (File f : files)
				if (f.getName().matches("[0-9]+\\.xml") && f.length() > 0)
					pagine.put(Integer.valueOf(f.getName().replace(".xml", "")), f);

		for (Integer pagina : pagine.keySet()) {
			// A page that fails to parse is skipped on its own, and the articles of the other
			// pages stay searchable.
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pagine.get(pagina));
				NodeList nodi = doc.getElementsByTagName("Articolo");
				for (int i = 0; i < nodi.getLength(); i++) {
					Articolo articolo = new Articolo((org.w3c.dom.Element) nodi.item(i));
					Risultato r = new Risultato();
					r.pagina = pagina;
					// Html.fromHtml strips the markup, so queries match the visible text rather
					// than tags.
					r.titolo = Html.fromHtml(articolo.getTitolo()).toString().trim();
					r.testo = Html.fromHtml(articolo.getTesto()).toString();
					articoli.add(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void cerca(String query) {
		// Clearing first makes the list show only the matches for the current text, and leaves it
		// empty when the query is blank.
		adapter.clear();
		// Query, title and text are all lower-cased with the same Italian locale, so matching
		// ignores case.
		String q = query.trim().toLowerCase(Locale.ITALIAN);
		if (q.length() == 0)
			return;
		for (Risultato r : articoli)
			if (r.titolo.toLowerCase(Locale.ITALIAN).contains(q) || r.testo.toLowerCase(Locale.ITALIAN).contains(q))
				adapter.add(r);
	}
}
