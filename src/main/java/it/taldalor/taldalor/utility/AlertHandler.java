/*
 * Builds a progress dialog and single-button alert builders from resource ids. The four
 * getAlertDialogBuilder overloads turn an int message into a string and a missing action into
 * null. All of them end in the five-argument String version.
 */
package it.taldalor.taldalor.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class AlertHandler
{

	/**
	 * Dialog d'attesa (indeterminato) con titolo e messaggio da risorse; va mostrato dal chiamante.
	 */
	public static ProgressDialog getProgressDialog(Activity a, int titolo, int messaggio)
	{
		ProgressDialog dialog = new ProgressDialog(a);
		dialog.setTitle(titolo);
		dialog.setMessage(a.getString(messaggio));
		dialog.setIndeterminate(true);
		return dialog;
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Activity a, int titolo, int messaggio, int bottone)
	{
		return getAlertDialogBuilder(a, titolo, a.getString(messaggio), bottone, null);
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Activity a, int titolo, int messaggio, int bottone, Runnable azione)
	{
		return getAlertDialogBuilder(a, titolo, a.getString(messaggio), bottone, azione);
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Activity a, int titolo, String messaggio, int bottone)
	{
		return getAlertDialogBuilder(a, titolo, messaggio, bottone, null);
	}

	/**
	 * Alert con un solo bottone; toccandolo si chiude e, se c'e', viene eseguita azione.
	 */
	public static AlertDialog.Builder getAlertDialogBuilder(Activity a, int titolo, String messaggio, int bottone, final Runnable azione)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(titolo);
		builder.setMessage(messaggio);
		// azione must be final for the anonymous listener to capture it. It runs on the UI thread
		// that delivers the click, so it must not block.
		builder.setPositiveButton(bottone, azione == null ? null : new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				azione.run();
			}
		});
		// Not yet created or shown: the caller can still add buttons or change settings before
		// showing it.
		return builder;
	}

}
