/*
 * Popup activity that lets the user pick how to share or save an article and reports the choice
 * back to its caller. Each of the four buttons highlights itself, then chiudiIntent returns
 * RESULT_OK with the extra "TIPO" set to one of the CODE_ constants and finishes. Tapping the
 * container or pressing back finishes without setting a result, so the caller sees RESULT_CANCELED
 * and no TIPO extra. Callers start it with REQUEST_CODE so they can recognise the result.
 */
package it.taldalor.sfogliatore.articolo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.utility.AnimationUtility;

public class ArticoloShare extends Activity {
    /**
     * ArticoloFragment's share link starts this activity with this request code. onActivityResult
     * can match it to tell this popup's result apart from others.
     */
    public static final int REQUEST_CODE = 201;
    /**
     * Extra key under which the chosen CODE_ value travels back in the result intent.
     */
    public static final String CODE      = "TIPO";

    /* Possibili tipi di uscita condivisione */

    public static final int CODE_FACEBOOK = 1;
    public static final int CODE_TWITTER  = 2;
    public static final int CODE_EMAIL    = 3;
    public static final int CODE_PREFERITI= 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articolo_share);
        // Opening uses move_in_right for both the incoming and the outgoing animation. Closing
        // through the container or back uses move_out_right, while chiudiIntent leaves the default
        // exit animation.
        overridePendingTransition(R.anim.move_in_right, R.anim.move_in_right);

        /* Bottone salva preferito */

        findViewById(R.id.btn_salva_preferiti)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnimationUtility.highlight(v);
                        chiudiIntent(CODE_PREFERITI);
                    }
                });

        /* Bottone condividi con l'email */

        findViewById(R.id.btn_condividi_email)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnimationUtility.highlight(v);
                        chiudiIntent(CODE_EMAIL);
                    }
                });

        /* Bottone condividi con facebook */

        findViewById(R.id.btn_condividi_facebook)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnimationUtility.highlight(v);
                        chiudiIntent(CODE_FACEBOOK);
                    }
                });

        /* Bottone condividi con twitter */

        findViewById(R.id.btn_condividi_twitter)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AnimationUtility.highlight(v);
                        chiudiIntent(CODE_TWITTER);
                    }
                });

        /* Chiusura popup tramite click su tutto lo schermo (esterno al bottone) */

        findViewById(R.id.container_popup)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
                    }
                });
    }

    /**
     * setResult must be called before finish so the result is delivered when the activity closes.
     */
    private void chiudiIntent(int tipo) {
        Intent intent = new Intent();
        intent.putExtra(CODE, tipo);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity. The transition set right after it replaces
        // the default exit animation with the slide-out.
        overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
    }
}
