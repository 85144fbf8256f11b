/*
 * Wires the reader's bottom menu buttons to the hosting activity, which must be a Sfogliatore
 * because several handlers cast it. Home tears down the page view and closes the reader, bookmark
 * toggles the current page's bookmark, and search opens the search screen with the current issue's
 * keys. The sections button is wired only when Config enables sections for the current testata,
 * and is otherwise hidden. Most handlers also send a menu tracking event keyed by issue and
 * edition.
 */
package it.taldalor.sfogliatore.flipper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import it.taldalor.Config;
import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.sezioni.ListaSezioni;
import it.taldalor.sfogliatore.search.Search;
import it.taldalor.sfogliatore.utility.AnimationUtility;
import it.solsaren.android.track.AsyTrack;

import java.util.HashMap;

public class Menu {

	private Activity activity;

	public Menu(final Activity activity, final HashMap<Integer,String> lista_sezioni) {
		
		this.activity = activity;
		this.activity.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				Sfogliatore sfog=(Sfogliatore)activity;
				// The page view is destroyed before the reader is closed.
				sfog.destroySfoglio(sfog);
				Sfogliatore.chiudiSfogliatore((Sfogliatore)activity);
			}
		});
		
		this.activity.findViewById(R.id.btn_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				((Sfogliatore)activity).toggleBookmark((Sfogliatore) activity);
				// The event label is built as issue_edition, for example issue 120 and edition
				// "RM" give "120_RM".
				AsyTrack.getInstance(activity).executeTrack(AsyTrack.MENU_EV, "LUMINOSITA", Timone.issue + "_" + Timone.edizione, null, null, Timone.userID);
			}
		});
		
		this.activity.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				Intent intent = new Intent(activity,Search.class);
				intent.putExtra("testata", Timone.testata);
				intent.putExtra("edizione", Timone.edizione);
				intent.putExtra("issue", Timone.issue);
				// The request code is 501, so the activity's onActivityResult must check that
				// value to handle the search result.
				activity.startActivityForResult(intent, 501);
				AsyTrack.getInstance(activity).executeTrack(AsyTrack.MENU_EV, "CERCA", Timone.issue + "_" + Timone.edizione, null, null, Timone.userID);
			}
		});
		
		
		
		// When sections are disabled the button is set to GONE, so it takes no layout space and no
		// listener is attached.
		if(Config.abilitaSezioni(Timone.testata)){
			this.activity.findViewById(R.id.btn_list).setOnClickListener(new View.OnClickListener() {
				   	
			@Override
			   	public void onClick(View view) {
					Intent intent= new Intent(activity,ListaSezioni.class);
					// The section map is passed through the intent, so ListaSezioni receives it as
					// a serializable extra.
					intent.putExtra("lista_sezioni", lista_sezioni);
					activity.startActivityForResult(intent,ListaSezioni.REQUEST_CODE);
					AnimationUtility.highlight(view);
					AsyTrack.getInstance(activity).executeTrack(AsyTrack.MENU_EV, "SEZIONI", Timone.issue + "_" + Timone.edizione, null, null, Timone.userID);
			   	}
			});
		}else{
			this.activity.findViewById(R.id.btn_list).setVisibility(View.GONE);
		}
		
		
	}

}
