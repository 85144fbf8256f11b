/*
 * Shows a full-screen reload screen while a worker thread rebuilds the local cache. The thread
 * clears the cache folder, retries the subscription login, downloads the toolbar, newsstand and
 * back-issue files, and parses them. The result intent carrying the subscription, issues and
 * toolbar buttons is set only when all three files exist; otherwise the activity finishes without
 * setting a result. Orientation is locked in onCreate and released in onDestroy.
 */
package it.solsaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.taldalor.taldalor.utility.NetworkUtility;
import it.taldalor.taldalor.utility.Utility;
import it.taldalor.sfogliatore.utility.FileUtility;
import it.solsaren.models.Abbonamento;
import it.solsaren.models.Issue;
import it.solsaren.models.ToolbarButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ReloadEdicola extends Activity implements Runnable {
	
	private Thread reload;
	public static int REQUEST_RELOAD = 104;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_reload_edicola);
		
		Utility.lockOrientation(this);
		
		// run() does the blocking network work on this thread, keeping it off the UI thread.
		reload = new Thread(this);
		reload.start();
		
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_in);
	}
	
	/**
	 * Ignoring back keeps the user on this screen until the reload finishes.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void run() {
		
		long starting_time = System.currentTimeMillis();
		
		String pathFolderCache = getApplicationContext().getFilesDir() + "/cache/";
		File folderCache = new File(pathFolderCache);
		
		FileUtility.deleteFolder(folderCache);
		
		// mkdirs recreates the folder if deleteFolder removed it, so the downloads have somewhere
		// to write.
		if (!folderCache.exists()) {
			folderCache.mkdirs();
		}
		
		String pathFile_arretrati = getApplicationContext().getFilesDir() + "/cache/last_arretrati";
		String pathfile_testate = getApplicationContext().getFilesDir() + "/cache/last_testate";
		String pathfile_menu = getApplicationContext().getFilesDir() + "/cache/last_menu";
		
		File file_arretrati = new File(pathFile_arretrati);
		File file_testate = new File(pathfile_testate);
		File file_menu = new File(pathfile_menu);
		
		Abbonamento abbonamento = null;
		int testTry = 0;
		
		// at most two login attempts
		while (abbonamento == null && testTry < 2) {
			abbonamento = ProfiloHandler.checkLogin(getApplicationContext());
			testTry++;
		}
		
		// The three downloads share one try, so an IOException in one skips those after it; the
		// missing files then lead to the no-result path below.
		try {
			
			NetworkUtility.downloadFile(getApplicationContext(), "http://tablet.quotidiano.example//2014/_edicola/get_toolbar_buttons.php?appname=@APPNAME&appversion=@APPVERSION", pathfile_menu, null, true);
			NetworkUtility.downloadFile(getApplicationContext(), "http://tablet.quotidiano.example//2014/_edicola/get_testate_android.php?notte=notte", pathfile_testate, null, true);
			NetworkUtility.downloadFile(getApplicationContext(), "http://tablet.quotidiano.example/2014/get_avail_issues_arretrati_android_fix.php", pathFile_arretrati, null, true);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayList<Issue> issues = null;
		if (file_testate.exists()) {
			issues = Issue.parse(pathfile_testate);
		}
		
		if (file_arretrati.exists()) {
			DBArretrati.parseArretrati(getApplicationContext(), pathFile_arretrati);
		}
		
		ArrayList<ToolbarButton> toolbarButtons = ToolbarButton.getMenuItems(getApplicationContext(), pathfile_menu);
		
		// keep the reload screen visible for at least two seconds
		long waiting_time = (starting_time - System.currentTimeMillis()) + 2000;
		
		// waiting_time is 2000 minus the elapsed time: after 500 ms of work the thread sleeps 1500
		// ms, and after 2500 ms it does not sleep.
		if(waiting_time > 0) {
			try {
				Thread.sleep(waiting_time);
			} catch (InterruptedException e) {}
		}
		
		boolean error_download_tools = false;
		// issues stays null if the newsstand file is missing, but this check skips the result in
		// that case anyway.
		if(!(file_arretrati.exists() && file_menu.exists() && file_testate.exists())) {
			error_download_tools = true;
		}
		
		if(!error_download_tools) {

			Intent result_intent = new Intent();
			result_intent.putExtra("abbonamento", abbonamento);
			result_intent.putExtra("issues", issues);
			result_intent.putExtra("toolbarButtons", toolbarButtons);
			result_intent.putExtra("RELOAD", true);
			setResult(RESULT_OK, result_intent);
		}
		
		finish();
		overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_out);
	}
	
	@Override
	protected void onDestroy() {
		Utility.releaseOrientation(this);
		super.onDestroy();
	}
}
