/*
 * Plays the same video full screen, starting at the millisecond offset in the "position" extra.
 * Closing with the button or the back key returns the current position as RESULT_OK, so Video can
 * resume from there.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoVideo;

public class VideoFullScreen extends Activity{

	
	private VideoView video_view;
	private ArricchimentoVideo arricchimento;
	private Button btn_chiudi_video;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_layout);
		
		btn_chiudi_video = (Button)findViewById(R.id.btn_chiudi_fullscreen);
		btn_chiudi_video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through onBackPressed so the button and the back key both return the
				// position.
				onBackPressed();
			}
		});
		
		
		arricchimento = (ArricchimentoVideo)getIntent().getSerializableExtra("arricchimento");
		// Defaults to 0, the start of the video, when the caller sends no position.
		int position = getIntent().getIntExtra("position", 0);

		video_view = (VideoView) findViewById(R.id.video_view);
		video_view.setVideoURI(Uri.parse(arricchimento.getURL()));
		video_view.setMediaController(new MediaController(this));
		video_view.requestFocus();
		// Seeks before start so playback begins at the position handed over.
		video_view.seekTo(position);
		video_view.start();
		
		video_view.setOnCompletionListener(new OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
				VideoFullScreen.this.runOnUiThread(new Runnable() {
		    		public void run() {
		    			findViewById(R.id.progressBar1).setVisibility(View.GONE);					
		    			video_view.setVisibility(View.VISIBLE);
				    }
		    	});
		    }
		});
		
		video_view.setZOrderOnTop(true);
		video_view.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// Read by Video.onActivityResult under the same "position" key.
		i.putExtra("position", video_view.getCurrentPosition());
		setResult(RESULT_OK, i);
		// super.onBackPressed is not called; finish closes the activity and delivers the result
		// set just above.
		finish();
	}
		
	
	
	
	
	
	
	

	
	

	

	
	
	
	
}
