/*
 * Holds one tracked event as six nullable strings (action, detail, edition, page number, article
 * id, user id), which AsyTrack queues and sends and SDCardUtils writes to and reads from a file.
 * Every field except userId has a setter.
 */
package it.solsaren.android.track;

/**
 * Rappresentazione dell'oggetto track
 *
 */
public class Track {
	String azione=null;
	String dettaglio=null;
	String edizione=null;
	String numpagina=null;
	String artid=null;
	String userId=null;
	
	public Track(String azione,String dettaglio,String edizione,String numpagina,String artid,String userId){
		this.azione=azione;
		this.dettaglio=dettaglio;
		this.edizione=edizione;	
		this.numpagina=numpagina;
		this.artid=artid;
		this.userId=userId;
	}
	
	public String getAzione() {
		return azione;
	}
	public void setAzione(String azione) {
		this.azione = azione;
	}
	public String getDettaglio() {
		return dettaglio;
	}
	public void setDettaglio(String dettaglio) {
		this.dettaglio = dettaglio;
	}
	public String getEdizione() {
		return edizione;
	}
	public void setEdizione(String edizione) {
		this.edizione = edizione;
	}
	public void setNumPag(String numpag){
		this.numpagina= numpag;
	}
	public String getNumPag(){
		return this.numpagina;
	}
	public void setArtId(String artid){
		this.artid= artid;
	}
	public String getArtId(){
		return this.artid;
	}
	public String getUserId(){
		return this.userId;
	}

	@Override
	public String toString() {
		// When AsyTrack prints coda, ArrayList's toString calls this method for each element, so
		// this is the format that appears in the log.
		return "[A: "+azione+", D: "+dettaglio+", E: "+edizione+" P: "+numpagina+" A_ID "+artid+" USER_ID "+userId+"]";
	}
	
	
	
}
