package it.taldalor.sfogliatore.render.service;

import android.content.Context;

import it.taldalor.render.RenderPagine;

/**
 * Collegamento al servizio di render: mIRemoteService e' valorizzato mentre il servizio e'
 * collegato, null altrimenti.
 */
public class RenderService {

	public static IRenderService mIRemoteService = null;

	public static void startService(Context context) {
		mIRemoteService = new RenderPagine();
	}

	public static void unbindService(Context context) {
		mIRemoteService = null;
	}
}
