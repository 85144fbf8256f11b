/*
 * Fetches an article on its own thread and, on success, opens it in ArticoloDigitale, otherwise
 * shows an error dialog. The constructor shows a non-cancelable progress dialog, locks the screen
 * orientation and starts the thread, so creating an instance is all a caller does. run parses the
 * response into an Articolo, dismisses the progress dialog and then either launches the article
 * screen or posts the error dialog to the UI thread. The orientation lock is released in both
 * outcomes.
 */
package it.solsaren.articolo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import it.taldalor.taldalor.utility.XmlUtility;
import it.taldalor.sfogliatore.articolo.ArticoloDigitale;
import it.taldalor.sfogliatore.timone.articoli.Articolo;
import it.taldalor.sfogliatore.utility.Utility;
import it.solsaren.R;

import org.w3c.dom.Element;

public class ParseArticolo extends Thread implements Runnable {

    private Activity activity = null;
    private ProgressDialog progressDialog = null;
    private String url_articolo = null;

    public ParseArticolo(Activity activity, String urlArticolo) {
        this.url_articolo = urlArticolo;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.dialog_name));
        progressDialog.setMessage("Apertura articolo in corso...");
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // activity must be assigned before lockOrientation, which reads it.
        this.activity = activity;
        lockOrientation();

        // The thread runs as soon as the object exists; run reads activity, progressDialog and
        // url_articolo, all set above.
        start();
    }

    @Override
    public void run() {
        Articolo articolo = null;
        try {
            // The first element is read as a status and the second as the XML body; any status
            // other than "OK" leaves articolo null.
            String[] result_call = Utility.getStringFromUrl(url_articolo);
            if (result_call[0].equals("OK")) {
                String xml_string = result_call[1];
                Element element = XmlUtility.getRootElement(xml_string);
                articolo = new Articolo(element);
            }

        } catch (Exception ex) {
            // A failure in fetching, parsing or building the article is only logged, and the null
            // articolo then leads to the error dialog.
            ex.printStackTrace();
        }

        progressDialog.dismiss();

        if (articolo != null) {
            unlockOrientation();
            Intent intent = new Intent(activity, ArticoloDigitale.class);
            intent.putExtra("articolo", articolo);
            activity.startActivity(intent);
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.dialog_name));
                    builder.setMessage("Errore durante l'apertura dell'articolo");
                    builder.setIcon(R.drawable.ic_launcher);

                    builder.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Orientation stays locked until the user acknowledges the error.
                            unlockOrientation();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            });
        }
        super.run();
    }

    private void lockOrientation() {
        // Pins the current orientation, allowing only its sensor-flipped variant, so a rotation
        // does not recreate the activity this thread holds while loading; any other orientation
        // value leaves the request unchanged.
        if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void unlockOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
