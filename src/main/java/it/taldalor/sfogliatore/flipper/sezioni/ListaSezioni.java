/*
 * Shows the sections passed in the "lista_sezioni" extra as a list in ascending page-key order,
 * and returns the chosen key as "selected_page" with RESULT_OK. onCreate copies the map into key
 * order and hands the ordered map to SezioniAdapter for display. A tapped row is turned back into
 * its key by getPaginaSezione, which walks that same order. Tapping the container or pressing back
 * closes the screen without setting a result, using the same fade-out.
 */
package it.taldalor.sfogliatore.flipper.sezioni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.taldalor.flipper.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class ListaSezioni extends Activity {
	
	public static final String TAG = "ListaSezioni";

	/** The request code. */
	public static final int REQUEST_CODE = 100;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_sezioni);
		// The extra must be a HashMap<Integer, String>; if it is missing, the null map makes the
		// keySet call below throw.
		final HashMap<Integer, String> temp_sezioni = (HashMap<Integer, String>) getIntent().getSerializableExtra("lista_sezioni");
		final HashMap<Integer, String> temp_sezioni_ordered = new LinkedHashMap<Integer, String>();
		// The LinkedHashMap keeps the keys in the TreeSet's order, so this list and getPaginaSezione
		// follow page order.
		SortedSet<Integer> keys = new TreeSet<Integer>(temp_sezioni.keySet());
		for (Integer key : keys) {
			temp_sezioni_ordered.put(key, temp_sezioni.get(key));
		}
		final SezioniAdapter sezioniAdapter = new SezioniAdapter(temp_sezioni_ordered);
		final ListView listSezioni = (ListView) findViewById(R.id.lista_sezioni);
		listSezioni.setAdapter(sezioniAdapter);
		final HashMap<Integer, String> sezioni = temp_sezioni_ordered;
		listSezioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				
				Intent returnIntent = new Intent();
				// The row index is turned back into a page key. For example, with keys {3, 10,
				// 25}, position 1 returns 10.
				returnIntent.putExtra("selected_page", getPaginaSezione(sezioni, position));
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_out);
				
			}
		});
		
		findViewById(R.id.container_lista_sezioni).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_out);
			}
		});
		
		// The fade-in runs only on first creation, not when the activity is recreated with saved
		// state.
		if (savedInstanceState == null) {
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_in);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_out);
	}

	/**
	 * Counts entries while walking the key set and returns the key at index position, or 0 when
	 * position is past the last entry; the cost grows with the map size.
	 */
	private int getPaginaSezione(HashMap<Integer, String> sezioni, int position) {
		int p = 0;
		for (Integer key : sezioni.keySet()) {
			if (position == p) {
				return key;
			}
			p++;
		}
		return 0;
	}

}
