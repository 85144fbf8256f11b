package it;

import android.app.Application;

import it.solsaren.models.Abbonamento;

/**
 * Application of the newsstand: keeps the current Abbonamento (null when the login check failed
 * or after a logout). Edicola reads it, Impostazioni writes it after login and logout.
 */
public class CEDApplication extends Application {

	private Abbonamento abbonamento;

	public Abbonamento getAbbonamento() {
		return abbonamento;
	}

	public void setAbbonamento(Abbonamento abbonamento) {
		this.abbonamento = abbonamento;
	}
}
