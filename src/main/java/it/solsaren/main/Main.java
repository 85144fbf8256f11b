package it.solsaren.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import it.taldalor.taldalor.utility.UrlPaywall;
import it.taldalor.taldalor.utility.VolleyHandler;
import it.taldalor.sfogliatore.utility.ScreenUtility;
import it.taldalor.sfogliatore.utility.Utility;
import it.solsaren.Edicola;
import it.solsaren.PromoPopUp;
import it.solsaren.R;
import it.solsaren.SplashScreen;
import it.solsaren.WebChild;
import it.solsaren.adv.ADVGoogle;
import it.solsaren.adv.ADVHandler;
import it.solsaren.android.track.AsyTrack;
import it.solsaren.models.Edizione;
import it.solsaren.models.Issue;
import it.solsaren.models.ToolbarButton;

import java.util.ArrayList;
import java.util.Locale;

public class Main extends Fragment {

	/**
	 * Static, so it refers to the activity that last created a Main view. It is used for ad
	 * sizing, the popup URL and the popup intent.
	 */
	private static Activity activity_main;

	public static final String TAG = "Main";

	private ListIssuesAdapter adapter;

	private ArrayList<Issue> issues;

	private RelativeLayout selector_edizione;

	private ArrayList<ToolbarButton> toolbarButtons;

	private TextView text_nome_edizione, text_descrizione_edizione;

	private NetworkCover image_cover;

	private ListView list_edizioni;

	private View container_cover;

	private View placeholder_cover;

	private View arrow_edizione;

	private View scegli_edizione;

	private View container_edizione;

	/**
	 * Index into issues, kept in step with the "issue_selected" argument.
	 */
	public int issue_selected = 0;

	/**
	 * Index into the selected issue's editions. It goes back to 0 whenever a different issue is
	 * chosen.
	 */
	public int edizione_selected = 0;

	private Issue issue_inevidenza;

	/**
	 * Reads both indices at click time and passes the testata, the issue and the edition code to
	 * Edicola.apriIssue. refresh_view attaches it to the cover container.
	 */
	View.OnClickListener apriIssue = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			v.startAnimation(AnimationUtils.loadAnimation(
					image_cover.getContext(), R.anim.abc_fade_out));
			Issue issue = issues.get(issue_selected);
			Edizione edizione = issue.getEdizioni_disponibili().get(
					edizione_selected);
			Edicola.apriIssue(getActivity(), issue.getTestata(),
					issue.getIssue(), edizione.getCodice());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_edicola, container,
				false);

		activity_main = getActivity();	

		// These indices are read before the views are wired, because setEdizione_selected and
		// setIssue_selected below depend on them.
		issue_selected = getArguments().getInt("issue_selected", 0);

		edizione_selected = getArguments().getInt("edizione_selected", 0);

		if (!ScreenUtility.isNormal(activity_main)){
			ADVGoogle.fitADVEdicola(getActivity(), R.id.container_adv, rootView);
		}
		// When issues is null or empty, the menu, edition picker and cover are never set up. Only
		// the toolbar and the promo run.
		issues = (ArrayList<Issue>) getArguments().getSerializable("issues");

		toolbarButtons = (ArrayList<ToolbarButton>) getArguments()
				.getSerializable("toolbarButtons");
		issue_inevidenza = (Issue) getArguments().getSerializable(
				"issue_inevidenza");

		ListIssuesAdapter adapter = new ListIssuesAdapter(issues);

		container_edizione = rootView.findViewById(R.id.container_edizione);
		arrow_edizione = rootView.findViewById(R.id.icon_arrow);
		list_edizioni = (ListView) rootView.findViewById(R.id.list_edizioni);
		text_nome_edizione = (TextView) rootView
				.findViewById(R.id.text_nome_edizione);
		text_descrizione_edizione = (TextView) rootView
				.findViewById(R.id.text_descrizione_edizione);
		selector_edizione = (RelativeLayout) rootView
				.findViewById(R.id.selector_edizione);
		scegli_edizione = rootView.findViewById(R.id.scegli_edizione);
		container_cover = rootView.findViewById(R.id.container_cover);
		placeholder_cover = rootView.findViewById(R.id.placeholder_cover);

		// The list only toggles when there is more than one edition. With one or none, the click
		// does nothing.
		rootView.findViewById(R.id.container_edizioni).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (list_edizioni != null
								&& list_edizioni.getCount() > 1) {
							if (list_edizioni.getVisibility() == View.GONE) {
								list_edizioni
										.startAnimation(AnimationUtils
												.loadAnimation(
														v.getContext(),
														R.anim.abc_fade_in));
								list_edizioni.setVisibility(View.VISIBLE);
							} else {
								list_edizioni
										.startAnimation(AnimationUtils
												.loadAnimation(
														v.getContext(),
														R.anim.abc_fade_out));
								list_edizioni.setVisibility(View.GONE);
							}
						}
					}
				});

		text_nome_edizione.setSelected(true);
		text_descrizione_edizione.setSelected(true);

		if (issues != null && issues.size() > 0) {

			image_cover = (NetworkCover) rootView.findViewById(R.id.img_cover);

			// Builds the edition list for the issue restored from the arguments. setIssue_selected
			// is then called with that same index, so it returns false and does nothing. The first
			// redraw is the refresh_view call further down.
			setEdizione_selected(container.getContext(), edizione_selected);

			setIssue_selected(container.getContext(), issue_selected);

			// "ITUNES" issues that have a link open it in WebChild. Other issues with at least one
			// edition become selected, and they fade only when the selection actually changed.
			adapter.setOnClickListener(new Issue.OnClickListener() {

				@Override
				public void onClick(Issue issue, View view, int position) {

					if (issue.getTipo().equals("ITUNES")
							&& issue.getLink() != null) {
						Intent intent = new Intent(Main.this.getActivity(),
								WebChild.class);
						intent.putExtra("url", issue.getLink());
						Main.this.getActivity().startActivity(intent);
						view.startAnimation(AnimationUtils.loadAnimation(
								view.getContext(), R.anim.abc_fade_in));
					} else if (issue.getEdizioni_disponibili() != null
							&& issue.getEdizioni_disponibili().size() > 0) {
						if (setIssue_selected(view.getContext(), position)) {
							view.startAnimation(AnimationUtils.loadAnimation(
									view.getContext(), R.anim.abc_fade_in));
						}
					}
				}
			});

			// Populate menu_vertical
			ListView menu_list = (ListView) rootView
					.findViewById(R.id.menu_list_vertical);
			// Either list may be absent from the layout; each one that is present gets the same
			// adapter.
			if (menu_list != null)
				menu_list.setAdapter(adapter);

			// Populate menu_horizontal
			HorizontalList horizontalList = (HorizontalList) rootView
					.findViewById(R.id.menu_list_horizontal);
			if (horizontalList != null)
				horizontalList.setAdapter(adapter);

		}

		// The toolbar runs even with no issues; refresh_view needs at least one.
		initMenu(container.getContext(), rootView);

		if (issues != null && issues.size() > 0)
			refresh_view(container.getContext());

		// This branch loads the inline promo and may launch the promo popup. The other branch only
		// hides the promo view.
		if (!new String("ILM").equals("LGO")) {

			WebView web_promo1 = (WebView) rootView
					.findViewById(R.id.webview_promo1);

			loadPromo(web_promo1, "007");

			// The popup URL is the ad URL, "&", the paywall parameters, and abbonatoAttivo set to
			// "1" only when the promo subscription status is non-empty and not "KO". A null or
			// empty status gives "0".
			String url_promo_pop_up = ADVHandler.getADVURL(activity_main, "009").toString() + "&" + UrlPaywall.getParams(activity_main) + "&abbonatoAttivo=";

			if (SplashScreen.abbonamento_promo != null && !TextUtils.isEmpty(SplashScreen.abbonamento_promo.getStatus())){
				if ("KO".equals(SplashScreen.abbonamento_promo.getStatus()))
					url_promo_pop_up += "0";
				else
					url_promo_pop_up += "1";
			}else
				url_promo_pop_up += "0";

			// popUpShowed is a static flag on SplashScreen, so the popup is shown once while that
			// flag stays set, even across fragment recreation. It is also skipped when
			// Utility.isKindle returns true.
			if (!SplashScreen.popUpShowed && !Utility.isKindle("Android")){
				SplashScreen.popUpShowed = true;
				Intent intentPromoPopUp = new Intent(activity_main, PromoPopUp.class);
				intentPromoPopUp.putExtra("url_promo", url_promo_pop_up);
				startActivity(intentPromoPopUp);
			}

		} else {

			WebView web_promo1 = (WebView) rootView
					.findViewById(R.id.webview_promo1);
			web_promo1.setVisibility(View.INVISIBLE);

		}

		activity_main.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

		return rootView;
	}

	/**
	 * Stores the edition index and rebuilds the edition list from issues.get(issue_selected).
	 * issue_selected must already be set and in range. The cover is not redrawn here, so callers
	 * follow with refresh_view.
	 */
	public void setEdizione_selected(final Context context,
			int edizione_selected) {
		this.edizione_selected = edizione_selected;
		final EdizioniAdapter adapter = new EdizioniAdapter(
				issues.get(issue_selected).getEdizioni_disponibili(), issues.get(issue_selected).getIssue_descr());

		list_edizioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
				// Picking a different edition closes the list, redraws and saves the index.
				// Picking the current one only closes the list.
				if (position != Main.this.edizione_selected) {
					view.startAnimation(AnimationUtils.loadAnimation(
							image_cover.getContext(), R.anim.abc_fade_out));
					list_edizioni
							.startAnimation(AnimationUtils.loadAnimation(
									view.getContext(), R.anim.abc_fade_out));
					list_edizioni.setVisibility(View.GONE);
					Main.this.edizione_selected = position;
					adapter.notifyDataSetChanged();
					refresh_view(context);
					// The argument is rewritten so that a recreated fragment starts on this
					// edition.
					getArguments().remove("edizione_selected");
					getArguments().putInt("edizione_selected",
							Main.this.edizione_selected);
				} else
					list_edizioni.setVisibility(View.GONE);
			}
		});

		list_edizioni.setAdapter(adapter);
	}

	/**
	 * Returns true only when the index changes. The edition list is rebuilt before refresh_view
	 * because refresh_view reads that list's count to decide whether the picker is shown.
	 */
	public boolean setIssue_selected(Context context, int issue_selected) {

		boolean res = false;

		if (Main.this.issue_selected != issue_selected) {

			Main.this.issue_selected = issue_selected;

			edizione_selected = 0;

			setEdizione_selected(context, edizione_selected);
			getArguments().remove("issue_selected");
			getArguments().putInt("issue_selected", Main.this.issue_selected);
			getArguments().putInt("edizione_selected", edizione_selected);

			refresh_view(context);
			res = true;
		}

		return res;
	}

	public void refresh_view(Context context) {

		// Both indices are clamped to the last element. For example, with 3 issues and
		// issue_selected 5, index 2 is shown.
		Issue issue = issues.get(Math.min(issue_selected, issues.size() - 1));

		Edizione edizione = issue.getEdizioni_disponibili().get(
				Math.min(edizione_selected,
						issue.getEdizioni_disponibili().size() - 1));

		// A single edition hides the list, prompt and arrow and clears the background. More than
		// one edition shows the picker styling.
		if (list_edizioni == null
				|| list_edizioni != null && list_edizioni.getCount() == 1)
		{
				list_edizioni.setVisibility(View.GONE);
				container_edizione.setBackgroundColor(Color.TRANSPARENT);
				scegli_edizione.setVisibility(View.INVISIBLE);	
				arrow_edizione.setVisibility(View.INVISIBLE);
		}else{
				scegli_edizione.setVisibility(View.VISIBLE);
				container_edizione.setBackgroundResource(R.drawable.bg_edizione);
				arrow_edizione.setVisibility(View.VISIBLE);

		}

		// replaceAll takes its first argument as a regex; the @ tokens contain no special
		// characters, so they match literally.
		String url = "http://tablet.newspaper.example/get_cover.php?testata=@TESTATA&issue=@ISSUE&edizione=@EDIZIONE";

		url = url.replaceAll("@TESTATA", issue.getTestata());
		url = url.replaceAll("@EDIZIONE", edizione.getCodice());
		url = url.replaceAll("@ISSUE", issue.getIssue());

		// The placeholder is shown before each load. NetworkCover hides it once a bitmap arrives.
		placeholder_cover.setVisibility(View.VISIBLE);
		image_cover.setPlaceholder(placeholder_cover);
		image_cover.setImageUrl(url, VolleyHandler.getImageLoader(context));

		image_cover.startAnimation(AnimationUtils.loadAnimation(image_cover
				.getContext(), R.anim.abc_fade_out));

		// The cover click handler reads the indices when clicked, so it always opens the current
		// selection.
		container_cover.setOnClickListener(apriIssue);

		text_nome_edizione.setText(Html.fromHtml(edizione.getDescrizione()));
		text_descrizione_edizione.setText(Html.fromHtml(issue.getIssue_descr()));

	}

	private void initMenu(Context context, final View rootView) {

		if (toolbarButtons != null) {

			LinearLayout linearLayout = (LinearLayout) rootView
					.findViewById(R.id.container_toolbar);
			// The weight sum equals the button count and each view has weight 1.0. With 4 buttons,
			// each gets a quarter of the width.
			linearLayout.setWeightSum(toolbarButtons.size());
			LayoutInflater inflater = LayoutInflater.from(context);

			for (final ToolbarButton button : toolbarButtons) {

				View view = inflater.inflate(R.layout.item_toolbar, null);
				view.setLayoutParams(new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,
						1.0f));

				ImageView imageView = (ImageView) view
						.findViewById(R.id.toolbar_icon);

				TextView textView = (TextView) view
						.findViewById(R.id.toolbar_text);

				if (textView != null)
					textView.setText(button.getTitle());

				// On normal screens the title text is hidden, leaving only the icon.
				if (Utility.isNormalScreen(rootView.getContext())){
					textView.setVisibility(View.GONE);
				}

				// The icon comes from a local file. If decoding fails, decodeFile returns null and
				// the icon stays empty.
				Bitmap bmp = BitmapFactory.decodeFile(button.getPath_icon());

				imageView.setImageBitmap(bmp);

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Tracks the button title upper-cased in the Italian locale. The user id
						// is sent only when the host Edicola activity has a subscription; the cast
						// assumes the host is Edicola.
						AsyTrack.getInstance(getActivity()).executeTrack(
								AsyTrack.EDICOLA_EV,
								button.getTitle().toUpperCase(Locale.ITALIAN),
								null,
								null,
								null,
								((Edicola) getActivity()).getAbbonamento() == null ? null
										: ((Edicola) getActivity())
												.getAbbonamento().getUserid());

						Intent intent = new Intent(getActivity(),
								WebChild.class);
						intent.putExtra("url", button.getUrl());
						v.startAnimation(AnimationUtils.loadAnimation(
								image_cover.getContext(), R.anim.abc_fade_out));
						startActivity(intent);
					}
				});

				linearLayout.addView(view);
			}
		}
	}

	/**
	 * Loads the ad page for ADVID, with the paywall parameters appended, into web_promo. The
	 * view's visibility follows the id and what the page reports. Links tapped in the page are
	 * taken over by the WebViewClient below.
	 */
	public void loadPromo(final WebView web_promo, String ADVID) {

		web_promo.setBackgroundColor(Color.TRANSPARENT);

		String url_promo = ADVHandler.getADVURL(web_promo.getContext(), ADVID)
				.toString()
				+ "&"
				+ UrlPaywall.getParams((Activity) web_promo.getContext());

		// The cache is cleared and disabled, so every load fetches the promo again.
		web_promo.clearCache(true);
		web_promo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		web_promo.getSettings().setJavaScriptEnabled(true);

		Log.e(TAG, "PROMO " + url_promo);

		web_promo.loadUrl(url_promo);

		// For "007" the view is shown at once. For other ids it stays as it is until the page
		// calls JSInterface.erogato.
		if (ADVID.equals("007")) {
			web_promo.setVisibility(View.VISIBLE);
		} else {

			web_promo.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void erogato(final String erogato) {
					// JavascriptInterface methods run off the UI thread, so the view change is
					// posted. Only "1" shows the view; any other value collapses it to zero height
					// and GONE.
					web_promo.post(new Runnable() {
						public void run() {
							if (erogato.equals("1"))
								web_promo.setVisibility(View.VISIBLE);
							else {
								web_promo.getLayoutParams().height = 0;
								web_promo.setVisibility(View.GONE);
								web_promo.requestLayout();
							}
						}
					});
				}
			}, "JSInterface");
		}

		web_promo.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

				// Because the method returns true in both branches, the WebView itself never
				// navigates to a tapped link.
				if (url.startsWith("dsh://")) {

					String action = url.replace("dsh://artdig?", "");

					Log.e(TAG, "URL_ACTION " + action);

					// For example, "testata=solsaren&edizione=nazionale&pagina=3" gives testata
					// ILM, edizione NAZ and pagina "3". Issue and articoloId stay null.
					String[] params = action.split("&");

					String testata = null;
					String edizione = null;
					String issue = null;
					String pagina = null;
					String articoloId = null;

					for (String s : params) {

						// Parameters are matched by prefix, and the names "solsaren" and
						// "nazionale" are mapped to the codes ILM and NAZ; missing ones stay null.
						if (s.startsWith("testata"))
							testata = s.replace("testata=", "").replace(
									"solsaren", "ILM");
						if (s.startsWith("edizione"))
							edizione = s.replace("edizione=", "").replace(
									"nazionale", "NAZ");
						if (s.startsWith("issue"))
							issue = s.replace("issue=", "");
						if (s.startsWith("pagina"))
							pagina = s.replace("pagina=", "");
						if (s.startsWith("articoloid"))
							articoloId = s.replace("articoloid=", "");

						Log.e(TAG, "ACTION " + s);
					}

					Log.e(TAG, "ARTICOLO: [" + "testata: " + testata + ", " + "edizione: " + edizione+ ", " + "issue: " + issue + ", " + "pagina: " + pagina + ", "+ "articoloid: " + articoloId + "]");

					Edicola.apriIssue(Main.this.getActivity(), testata, issue, edizione, pagina, articoloId);

				} else {
					view.post(new Runnable() {
						public void run() {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(url));
							view.getContext().startActivity(browserIntent);
						}
					});
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// After each page loads, it sends ErogaAdvIpad, or '0' when that is undefined,
				// through JSInterface. That bridge is registered only for ids other than "007".
				view.loadUrl("javascript:if(typeof ErogaAdvIpad !== 'undefined' && ErogaAdvIpad !== null) { JSInterface.erogato(ErogaAdvIpad ); } else { JSInterface.erogato('0'); }");
				view.loadUrl("javascript:alert(Math.max( body.scrollHeight, body.offsetHeight, html.clientHeight, html.scrollHeight, html.offsetHeight));");
				super.onPageFinished(view, url);
			}
		});

	}

}
