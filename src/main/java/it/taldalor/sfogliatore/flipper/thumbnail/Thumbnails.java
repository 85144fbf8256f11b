/*
 * Shows a horizontally scrolling strip of page thumbnails, plus an optional strip of sections,
 * both built from intent extras. Tapping a thumbnail or a section returns a page number in the
 * "selected_page" extra with RESULT_OK and closes with a fade. Tapping the background or pressing
 * back closes without setting a result. The thumbnail strip is revealed after a short delay, once
 * it has been scrolled to the current page.
 */
package it.taldalor.sfogliatore.flipper.thumbnail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

public class Thumbnails extends Activity {
	
	public static final String TAG = "Thumbnails";
	
	public static final int REQUEST_CODE = 100;
	
	/**
	 * These are the extra keys a caller uses. IPAGINE holds a serializable page list.
	 * ICURRENT_PAGE and IBOOKMARK_PAGE are compared with adapter positions and default to -1 when
	 * absent. ILISTA_SEZIONI maps each section's start page to its title.
	 */
	public static final String IPAGINE 			= "pagine";
	public static final String ICURRENT_PAGE 	= "current_page";
	public static final String IBOOKMARK_PAGE 	= "bookmark_page";
	public static final String IABILITA_SEZIONI = "abilita_sezioni";
	public static final String ILISTA_SEZIONI 	= "lista_sezioni";	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_sfogliatore_thumbnails);
		
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.container_thumbnail).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.abc_fade_out,R.anim.abc_fade_out);
			}
		});
		
		ArrayList<Pagina> pagine				= (ArrayList<Pagina>) getIntent().getSerializableExtra(IPAGINE);
		boolean abilita_sezioni 				= getIntent().getBooleanExtra(IABILITA_SEZIONI, false);
		final int selected_page 				= getIntent().getIntExtra(ICURRENT_PAGE, -1);
		int bookmark_page 						= getIntent().getIntExtra(IBOOKMARK_PAGE, -1);
		
		final HListView sezioniContainer = (HListView) findViewById(R.id.scrollview_sezioni);
		if (abilita_sezioni) {
			// When sections are enabled, the ILISTA_SEZIONI extra must be present. Copying the
			// keys through a TreeSet into a LinkedHashMap fixes the iteration order to ascending
			// start page. That way the adapter's row n and getPaginaSezione(n) name the same
			// section: keys {12, 1, 5} become rows 0→1, 1→5 and 2→12.
			HashMap<Integer, String> temp_sezioni = (HashMap<Integer, String>) getIntent().getSerializableExtra(ILISTA_SEZIONI);
			// Sezioni ordinate per pagina di inizio
			final HashMap<Integer, String> sezioni = new LinkedHashMap<Integer, String>();
			Set<Integer> s = new TreeSet(temp_sezioni.keySet());
			for (Object obj : s) {
				sezioni.put((Integer)obj, temp_sezioni.get(obj));
			}
			
			SezioniAdapter sezioni_adater = new SezioniAdapter(sezioni);
			sezioniContainer.setAdapter(sezioni_adater);
			sezioniContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					// Returns the section's start page, which is its map key, not the row
					// position.
					intent.putExtra("selected_page", getPaginaSezione(sezioni, position));
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.abc_fade_out,R.anim.abc_fade_out);
				}
				
			} );
		}
		else {
			sezioniContainer.setVisibility(View.GONE);
		}
		

		final HListView thumbnailContainer = (HListView) findViewById(R.id.thumbnail_container);
		final ThumbnailAdapter adapter = new ThumbnailAdapter(pagine);
		adapter.setSelected_page(selected_page);
		adapter.setBookmark_page(bookmark_page);
		thumbnailContainer.setAdapter(adapter);
		thumbnailContainer.setSelector(android.R.color.transparent);
		
		
		if (savedInstanceState == null) {
			overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_in);
		}
		
		// Deferred by 100 ms so the list is laid out before it is positioned on the current page,
		// refreshed, faded in and shown.
		thumbnailContainer.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				thumbnailContainer.setSelectionInt(selected_page);
				adapter.notifyDataSetChanged();
				thumbnailContainer.postInvalidate();
				thumbnailContainer.startAnimation(AnimationUtils.loadAnimation(thumbnailContainer.getContext(), R.anim.abc_fade_in));
				thumbnailContainer.setVisibility(View.VISIBLE);
				thumbnailContainer.scrollBy(5, 0);
			}
		}, 100);
		

		/*
		 * Setto il listener del click sulla pagine
		 * Mi recupero la posizione e chiudo la ativity
		 */
		thumbnailContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Adapter positions start at 0, but the result is a page number starting at 1, so
				// position 0 is returned as page 1.
				intent.putExtra("selected_page", (position + 1));
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.abc_fade_out,R.anim.abc_fade_out);
			}
			
		});

	}
	
	/**
	 * Finds the key at the given index in the map's iteration order; an out-of-range index gives
	 * 0.
	 */
	private int getPaginaSezione(HashMap<Integer, String> sezioni, int position) {
		int p = 0;
		for (Object obj : sezioni.keySet()) {
			if (position == p)
				return (Integer)obj;
			p++;
		}
		
		return 0;
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.abc_fade_out,R.anim.abc_fade_out);
	}
}
