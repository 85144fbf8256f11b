/*
 * Plays the video of an ArricchimentoVideo, passed in the intent under "arricchimento", in an
 * embedded VideoView with media controls, and starts playback at once. The fullscreen button sends
 * the same object and the current position to VideoFullScreen with request code 108, then hides
 * and pauses the local view. onActivityResult shows the view again and, on RESULT_OK for that
 * request, seeks to the returned "position" and resumes, so playback continues where fullscreen
 * stopped. A share panel slides in and out from btn_share, and its buttons act only while it is
 * open.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoVideo;
import it.taldalor.sfogliatore.utility.AnimationUtility;

public class Video extends Activity{

	
	private VideoView video_view;
	private ArricchimentoVideo arricchimento;
	private View btn_fullscreen;
	
	private View btn_share;
	private View container_share;
	/**
	 * Starts false, so the first click on btn_share runs the move-in animation; while it is false
	 * the Facebook, Twitter and email buttons ignore clicks.
	 */
	private boolean share_open = false;
	

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arricchimento_video);
		
		String video_id;
		// The intent must carry a Serializable ArricchimentoVideo under this key; if the extra is
		// absent the cast yields null and getURL on the next line throws.
		arricchimento = (ArricchimentoVideo)getIntent().getSerializableExtra("arricchimento");
		video_id = arricchimento.getURL();
		
		
		
		video_view = (VideoView) findViewById(R.id.video_view);
		video_view.setVideoURI(Uri.parse(video_id));
		video_view.setMediaController(new MediaController(this));
		video_view.requestFocus();
		video_view.start();
		
		

		video_view.setOnCompletionListener(new OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
		    	Video.this.runOnUiThread(new Runnable() {
		    		public void run() {
		    			findViewById(R.id.progressBar1).setVisibility(View.GONE);					
		    			video_view.setVisibility(View.VISIBLE);
				    }
		    	});
		    }
		});
		
		// Places the video surface above the window so the frames are not hidden behind the rest
		// of the layout.
		video_view.setZOrderOnTop(true);
		video_view.setVisibility(View.VISIBLE);
		
		

		
		findViewById(R.id.chiudi_finestra).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				finish();
			}
		});
		
		
		
		btn_fullscreen = (View)findViewById(R.id.btn_fullscreen);
		btn_fullscreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				// Read in milliseconds before pause so the fullscreen activity starts from the
				// same frame.
				int pos = video_view.getCurrentPosition();
				Log.e("Video", "POSITION " + video_view.getCurrentPosition());
				Intent i = new Intent(Video.this, VideoFullScreen.class);
				i.putExtra("arricchimento", arricchimento);
				i.putExtra("position", pos);
				// The 108 here must match the request code checked in onActivityResult, or the
				// position coming back is ignored.
				startActivityForResult(i, 108);
				// Hidden while fullscreen plays; onActivityResult makes it visible again.
				video_view.setVisibility(View.INVISIBLE);
				video_view.pause();
			}
		});
		
		
		initShare();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Visibility comes back for any result, but playback resumes only on RESULT_OK for request
		// 108; otherwise the view stays paused where the button left it.
		video_view.setVisibility(View.VISIBLE);
		if (resultCode == RESULT_OK && requestCode == 108) {
			// For example, if fullscreen returns 42000 the view seeks to 42 s and starts from
			// there; a missing extra gives 0, the beginning.
			int pos = data.getIntExtra("position", 0);
			video_view.seekTo(pos);
			video_view.start();
		}
	}
	
	private void initShare(){
		btn_share = findViewById(R.id.btn_share);
		container_share = findViewById(R.id.container_share);
	
		btn_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtility.highlight(v);
				// Each click plays the animation that matches the current state and then sets the
				// final visibility, so the panel alternates between in and out.
				if(share_open){
					container_share.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_out_right));
					container_share.setVisibility(View.INVISIBLE);
				}
				else{
					container_share.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_in_right));
					container_share.setVisibility(View.VISIBLE);
				}
				// Flipped after the animation so that the next click takes the opposite branch.
				share_open = !share_open;
			}
		});
		
		
		
		findViewById(R.id.btn_facebook).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(share_open){
					AnimationUtility.highlight(v);
					// The string key picks the channel, and Timone's static testata and issue
					// descriptions go along with the item.
					ShareItems.shareArricchimento(Video.this, arricchimento, "FACEBOOK", Timone.testata, Timone.descTestata, Timone.descrIssue);
				}
			}
		});
		
		findViewById(R.id.btn_twitter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(share_open){
					AnimationUtility.highlight(v);
					ShareItems.shareArricchimento(Video.this, arricchimento, "TWITTER", Timone.testata, Timone.descTestata, Timone.descrIssue);
				}
			}
		});
		
		findViewById(R.id.btn_email).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(share_open){
					AnimationUtility.highlight(v);
					ShareItems.shareArricchimento(Video.this, arricchimento, "EMAIL", Timone.testata, Timone.descTestata, Timone.descrIssue);
				}
			}
		});
	}
	

	
	
	
	
}
