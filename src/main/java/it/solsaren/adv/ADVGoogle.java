/*
 * Adds a Google publisher banner to a RelativeLayout container once the container has been laid
 * out, because the ad unit and sizes depend on its measured width. A one-shot global layout
 * listener waits for the first layout pass. It then, on the UI thread, creates the ad view, adds
 * it centred in the container and starts the load, hiding the view if the load fails.
 */
package it.solsaren.adv;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import it.solsaren.R;

public class ADVGoogle {

	@SuppressWarnings("deprecation")
	public static void fitADVEdicola(final FragmentActivity activity, final int idContainer, final View rootView){
		final RelativeLayout adv_container = (RelativeLayout) rootView.findViewById(idContainer);

		final ViewTreeObserver vto = adv_container.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
			    // Removing the listener first means the ad is built once; otherwise each later
			    // layout pass would add another ad view.
			    adv_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    activity.runOnUiThread(new Runnable() {
				      @Override
				      public void run() {
				    	  final float scale = activity.getResources().getDisplayMetrics().density;
					      Log.e("Container Width: ", ""+ adv_container.getWidth());
						  final PublisherAdView dpfAdView = new PublisherAdView(activity);
						  // Pixel widths are compared with dp thresholds scaled by density. At
						  // density 2.0, a 1200 px container falls between 1100 and 1536 and gets
						  // the large unit, and 1600 px gets the xlarge one. 800 px reaches the
						  // final branch, which picks the same large unit and sizes as this one.
						  if(adv_container.getWidth() >= ( 550.0f * scale )  && adv_container.getWidth() < (768.0f * scale)){
							    dpfAdView.setAdUnitId(activity.getResources().getString(R.string.ads_banner_bottom_large));
								dpfAdView.setAdSizes(new AdSize(600, 80), AdSize.FULL_BANNER);
					      }else if (adv_container.getWidth() >= ( 768.0f * scale ) ){
						    dpfAdView.setAdUnitId(activity.getResources().getString(R.string.ads_banner_bottom_xlarge));
							dpfAdView.setAdSizes(new AdSize(768, 90), AdSize.LEADERBOARD);
					      }else{
							dpfAdView.setAdUnitId(activity.getResources().getString(R.string.ads_banner_bottom_large));
							dpfAdView.setAdSizes(new AdSize(600, 80), AdSize.FULL_BANNER);
					      }
						  final PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
						  dpfAdView.setAdListener(new AdListener(){
						    	@Override
							    public void onAdLoaded() {
							    	super.onAdLoaded();
							    }
							    
						    	@Override
								public void onAdFailedToLoad(int errorCode) {
									super.onAdFailedToLoad(errorCode);
									dpfAdView.setVisibility( View.GONE );
								}
						    });
						  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, 
									RelativeLayout.LayoutParams.WRAP_CONTENT);
						  params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						  adv_container.addView(dpfAdView, params);
						  // The load starts only after the listener is set and the view is
						  // attached, so a failure can hide it.
						  dpfAdView.loadAd(adRequest);
				      }
				});
			}
		});
	}
	
}
