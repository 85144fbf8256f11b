/*
 * Shows an article in ArticoloFragment next to a horizontal list of related items, which run()
 * downloads on a worker thread unless a saved list comes back with the activity. refresh_correlati
 * fills the list once data exists, or shows the "no related items" text. Tapping an item stacks an
 * ArticoloCorrelato fragment and switches the header and the close/back buttons. Back or the
 * indietro button pops it and restores the article state through apri_articolo. onActivityResult
 * handles ArticoloShare choices: it saves to favourites, opens a sharer page in WebChild, or
 * builds a plain-text email.
 */
package it.taldalor.sfogliatore.articolo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.taldalor.Config;
import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.WebChild;
import it.taldalor.sfogliatore.timone.articoli.Articolo;
import it.taldalor.sfogliatore.timone.articoli.Correlato;
import it.taldalor.sfogliatore.utility.AnimationUtility;
import it.taldalor.sfogliatore.utility.Utility;
import it.solsaren.android.track.AsyTrack;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.LinkedList;

import org.jsoup.Jsoup;

public class ArticoloDigitale extends FragmentActivity implements Runnable, FragmentManager.OnBackStackChangedListener{

	private static final String TAG = "ArticoloDigitale";

	/**
	 * Runs this activity's own run(); it is started only when no related list was restored.
	 */
	private Thread loadCorrelati;
	
	private Articolo articolo;
	/**
	 * Stays null until the download or a restore sets it; the worker thread writes it, and the UI
	 * then reads it in refresh_correlati, which is posted with runOnUiThread.
	 */
	private LinkedList<Correlato> correlati;
	private CorrelatiAdapter adapter_correlato;
	
	private HListView list_correlati;
	private ProgressBar progress_correlato;
	
	private TextView btn_chiudi;
	private LinearLayout btn_indietro;
	
	private String desc_edizione;
	private String desc_issue;
	private String desc_testata;
	private String issue;
	private String edizione;
	private String testata;
	private String sezione;
	private String pagina;
	
	private TextView text_nessun_correlato;
	
	
	/**
	 * Mirrors the back stack entry count; it is 0 when only the article is shown, and the close
	 * button works only then.
	 */
	private int count_fragment;
	
	/**
	 * Index highlighted in the related list, or -1 when the article itself is shown.
	 */
	private int correlato_selected = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articolo_digitale);
		articolo = (Articolo)getIntent().getSerializableExtra("articolo");
		desc_edizione = getIntent().getStringExtra("desc_edizione");
		desc_issue = getIntent().getStringExtra("desc_issue");
		desc_testata = getIntent().getStringExtra("desc_testata");
		issue = getIntent().getStringExtra("issue");
		edizione = getIntent().getStringExtra("edizione");
		testata = getIntent().getStringExtra("testata");
		sezione = getIntent().getStringExtra("sezione");
		pagina = getIntent().getStringExtra("pagina");
		
		TextView text_testata = (TextView)findViewById(R.id.descrizione_testata);
		TextView text_issue = (TextView)findViewById(R.id.descrizione_issue);
		// Html.fromHtml lets these descriptions carry simple markup.
		text_issue.setText(Html.fromHtml(desc_issue));
		text_testata.setText(Html.fromHtml(desc_testata));
	    
	    
		list_correlati = (HListView)findViewById(R.id.list_correlati);
		progress_correlato = (ProgressBar)findViewById(R.id.progress_correlati);
		text_nessun_correlato = (TextView)findViewById(R.id.text_nessun_correlato);
		
		
		btn_chiudi = (TextView)findViewById(R.id.btn_chiudi);
		btn_indietro = (LinearLayout)findViewById(R.id.container_btn_indietro);
		btn_chiudi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a related item is on the back stack, close does nothing; the indietro
				// button is used instead.
				if(count_fragment==0){
					finish();
					overridePendingTransition(R.anim.translate_out, R.anim.translate_out);
				}
			}
		});
		btn_indietro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the headers and selection first; popBackStack then removes the related
				// fragment, and this runs asynchronously.
				apri_articolo();
				getSupportFragmentManager().popBackStack();
			}
		});
		
		overridePendingTransition(R.anim.translate_in, R.anim.translate_in);
		ArticoloFragment fragment_articolo = new ArticoloFragment();
		Bundle bundle_fragment = new Bundle();
		bundle_fragment.putSerializable("articolo", articolo);
		bundle_fragment.putString("sezione", sezione);
		fragment_articolo.setArguments(bundle_fragment);
		
		// After recreation the saved list is reused; a download starts while there is none.
		if(savedInstanceState!=null){
			correlati = (LinkedList<Correlato>)savedInstanceState.getSerializable("correlati");
		}
		if(correlati==null){
			loadCorrelati = new Thread(this);
			loadCorrelati.start();
		}
		// The article fragment replaces the container without a back stack entry, so the back
		// stack holds only related items.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment_articolo).commitAllowingStateLoss();
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		
		// Called straight away: a restored list appears now, and while a download is pending
		// correlati is null, so the progress bar stays until run() posts its own refresh.
		refresh_correlati();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The whole LinkedList is stored, so the Correlato items must be Serializable as well.
		outState.putSerializable("correlati", correlati);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// a list the new download has already brought is kept
		if(correlati==null)
			correlati = (LinkedList<Correlato>)savedInstanceState.getSerializable("correlati");
	}
	
	@Override
	public void onBackPressed() {
		// super pops an open related item if there is one, or finishes the activity if there is
		// none; apri_articolo then brings back the article header either way.
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out, R.anim.translate_out);
		apri_articolo();
	}
	
	private void refresh_correlati(){
		if(correlati!=null){
			progress_correlato.setVisibility(View.GONE);
			// An empty list, for example from a failed download, falls to the else branch and
			// shows the "no related items" text.
			if(correlati.size()>0){
				text_nessun_correlato.setVisibility(View.GONE);
		        adapter_correlato = new CorrelatiAdapter(correlati);
		        adapter_correlato.setSelected(correlato_selected);
		        list_correlati.setAdapter(adapter_correlato);
		        list_correlati.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// apri_correlato pops any open related item before it adds the new one, so
						// tapping another item replaces the open one instead of stacking a second.
						apri_correlato(position);
						AnimationUtility.highlight(btn_chiudi);
						adapter_correlato.setSelected(position);
						adapter_correlato.notifyDataSetChanged();
					}
				});
			}else{
				text_nessun_correlato.setVisibility(View.VISIBLE);
			}
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			if (resultCode == RESULT_OK && requestCode == ArticoloShare.REQUEST_CODE) {
				// A missing TIPO gives -1.
				int tipo = data.getIntExtra("TIPO", -1);
				if(tipo == ArticoloShare.CODE_PREFERITI){
					// Favourites are keyed by issue, testata, edizione and article id; a second
					// save of the same article only shows a toast.
					if(DBPreferiti.isPreferito(ArticoloDigitale.this, issue, testata, edizione, articolo.getId())){
						Toast.makeText(getApplicationContext(), "Articolo già salvato nei preferiti", Toast.LENGTH_SHORT).show();
					}
					else{
						// When salvaPreferito returns false, no message is shown.
						if(DBPreferiti.salvaPreferito(ArticoloDigitale.this, articolo, pagina, issue, desc_issue, testata, desc_testata, edizione, desc_edizione)){
							Toast.makeText(getApplicationContext(), "Articolo salvato nei preferiti", Toast.LENGTH_SHORT).show();
						}
					}
				}
		    	else if(tipo==ArticoloShare.CODE_FACEBOOK){
					String url_facebook = "https://www.facebook.com/sharer/sharer.php?u=@url";
					// The article id fills the article URL, and that URL then replaces @url in the
					// sharer template.
					url_facebook = url_facebook.replaceAll("@url", "http://tablet.quotidiano.example/articolo.php?artid=@artid".replaceAll("@artid", articolo.getId()));
					Intent i = new Intent(this, WebChild.class);
					i.putExtra("url", url_facebook);
					i.putExtra("addParams", false);
					startActivity(i);
		    	}
		    	else if(tipo==ArticoloShare.CODE_TWITTER){
					String url_twitter = "https://twitter.com/share?url=@url&text=@text";
					url_twitter = url_twitter.replaceAll("@url", "http://tablet.quotidiano.example/articolo.php?artid=@artid".replaceAll("@artid", articolo.getId()));
					// The text is capped at its first 100 characters and URI-encoded; a
					// 250-character text sends characters 0 to 99.
					url_twitter = url_twitter.replaceAll("@text", Uri.encode(articolo.getTesto().substring(0,Math.min(100, articolo.getTesto().length()))));
					Intent i = new Intent(this, WebChild.class);
					i.putExtra("url", url_twitter);
					i.putExtra("addParams", false);
					startActivity(i);
		    	}
		    	else if(tipo == ArticoloShare.CODE_EMAIL){
		    		
		    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    		emailIntent.setType("text/plain");
		    		// Subject is the app name string, ": ", and the title with HTML removed; the
		    		// substring covers the whole title.
		    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.dialog_name) + ": "+ Jsoup.parse(articolo.getTitolo().substring(0,articolo.getTitolo().length())).text() );
		    		String testo_email = "<b>@titolo</b>; <br/> @sottotitolo <br/> @occhiello <br/>  @testo... <br/> <br/> Leggi tutto l\u2019articolo con Giornale Web, vai su <a href=\"http://shop.quotidiano.example\">shop.quotidiano.example</a> e acquista il tuo giornale";
		    		// Each field is parsed from HTML to plain text before it goes into the
		    		// template.
		    		String testo = Jsoup.parse(articolo.getTesto() ).text();
		    		String titolo = Jsoup.parse(articolo.getTitolo()).text();
		    		String occhiello = Jsoup.parse(articolo.getOcchiello()).text();
		    		String sottotitolo = Jsoup.parse(articolo.getSottotitolo()).text();
		    		
		    		testo_email = testo_email.replaceAll("@titolo", substring(titolo, 0, titolo.length() ));
		    		// Only the text is shortened: beyond 100 characters it is cut and "..." is
		    		// added, while the other fields pass their own length, so the helper returns
		    		// them unchanged.
		    		testo_email = testo_email.replaceAll("@testo", substring(testo, 0, 100));
		    		testo_email = testo_email.replaceAll("@occhiello", substring(occhiello, 0, occhiello.length()));
		    		testo_email = testo_email.replaceAll("@sottotitolo", substring(sottotitolo, 0, sottotitolo.length()));
		    		
		    		// Config.getTestoMail wraps the body with the testata and issue data;
		    		// Html.fromHtml turns its tags into styled text for EXTRA_TEXT.
		    		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Config.getTestoMail(Timone.testata, Timone.descTestata, Timone.descrIssue, testo_email) ));
		    		
		    		startActivity(Intent.createChooser(emailIntent, "Condividi via email:"));
		    	}
			}	
		}catch(Exception ex){
			// Any failure, such as a null article field, only prints the stack trace, and the
			// chosen action is dropped.
			ex.printStackTrace();
		}
		
    }
	
	// Cuts the string at end and appends "..." when it is longer than end; null becomes ""
	private String substring(String stringa, int start, int end){
		if(stringa!=null){
    		// The string changes only when its length is greater than end: ("abcdef", 0, 4) gives
    		// "abcd...", while end equal to the length, a shorter string or "" come back as they
    		// are.
    		if(stringa.length() >= end && (!stringa.equals("")) && end!=stringa.length()){
    			stringa = stringa.substring(start, end) +"...";
    		}
    	}
    	else{
    		stringa = "";
    	}
		return stringa;
	}
	
	
	private void apri_articolo(){
		// Puts the headers back to the article state, shows close and hides back.
		findViewById(R.id.top_container_correlati).setVisibility(View.GONE);
		findViewById(R.id.top_container_articolo).setVisibility(View.VISIBLE);
		findViewById(R.id.container_btn_chiudi).setVisibility(View.VISIBLE);
		findViewById(R.id.container_btn_indietro).setVisibility(View.GONE);
		
		// Clears the list highlight, since no related item is shown any more.
		correlato_selected = -1;
		if(adapter_correlato!=null){
			adapter_correlato.setSelected(correlato_selected);
			adapter_correlato.notifyDataSetChanged();
		}
		AnimationUtility.highlight(btn_chiudi);
	}
	
	private void apri_correlato(int position){
		// Removes any related item that is already open, so the back stack holds at most the one
		// being added.
		getSupportFragmentManager().popBackStack();
		findViewById(R.id.top_container_correlati).setVisibility(View.VISIBLE);
		findViewById(R.id.top_container_articolo).setVisibility(View.GONE);
		findViewById(R.id.container_btn_chiudi).setVisibility(View.GONE);
		findViewById(R.id.container_btn_indietro).setVisibility(View.VISIBLE);
		
		correlato_selected = position;
		// The position comes from the list click and indexes the same correlati list the adapter
		// shows.
		Correlato correlato = correlati.get(position);
		
		ArticoloCorrelato correlato_fragment = new ArticoloCorrelato();
		Bundle bundle_fragment = new Bundle();
		bundle_fragment.putSerializable("correlato", correlato);
		correlato_fragment.setArguments(bundle_fragment);
		
		
		// Logs a view event with the related item's section, issue_edizione, the page, the parent
		// article id and the user id.
		AsyTrack.getInstance(ArticoloDigitale.this).executeTrack(AsyTrack.ARTICOLO_EV, correlato.getSezione(), Timone.issue+"_"+Timone.edizione, String.valueOf(pagina), articolo.getId(), Timone.userID);
		
		// Added over the article fragment rather than replacing it, under the "CORRELATO" back
		// stack name, so popping it shows the article again.
		getSupportFragmentManager().beginTransaction().add(R.id.container, correlato_fragment).setCustomAnimations( R.anim.move_in_right, R.anim.move_out_right ).addToBackStack("CORRELATO").commitAllowingStateLoss();
	}
	

	@Override
	public void run() {
		try{
			String get_correlati = "http://www.quotidiano.example/ipad_tag.php?idc=@idc";
			// The article id replaces @idc in the query URL.
			get_correlati = get_correlati.replaceAll("@idc", articolo.getId());	
			// Element 0 holds the status, and element 1 the body when the status is "OK".
			String[] response_correlati = Utility.getStringFromUrlUTF8(get_correlati);
			// On a non-OK response an empty list is used, so "no related items" is shown.
			if(response_correlati[0].equals("OK")){			
				String str_correlati = response_correlati[1];
				correlati = Correlato.parseCorrelati(str_correlati);
			}
			else
				correlati = new LinkedList<Correlato>();
		}
		catch(Exception ex){
			// Any exception also yields an empty list, so the progress bar still gives way to the
			// "no related items" text.
			correlati = new LinkedList<Correlato>();
			ex.printStackTrace();
		}
		// View changes must happen on the main thread, so the refresh is posted there.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh_correlati();
			}
		});
	}


	@Override
	public void onBackStackChanged() {
		// Keeps count_fragment in step with pushes and pops made from any path.
		count_fragment = getSupportFragmentManager().getBackStackEntryCount();
	}
}
