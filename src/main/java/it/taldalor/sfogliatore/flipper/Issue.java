/*
 * Data holder for one issue, built from a DOM element: the id and ordine attributes plus the text
 * of the first edizione, descrizione and data_descrizione child elements. pathCover and the
 * cover-loading thread are set later through setters, and the thread is started and stopped
 * through this object.
 */
package it.taldalor.sfogliatore.flipper;

import org.w3c.dom.Element;

public class Issue {
    private String id;
    private String ordine;
    private String edizione;
    private String descrizione;
    private String data_descrizione;
    private String pathCover;
    private Thread caricaImmagine;

    public Issue (Element elemento) {
        // getAttribute returns an empty string when the attribute is absent. A missing child
        // element is different: item(0) returns null and the constructor throws.
        this.id = elemento.getAttribute("id");
        this.ordine = elemento.getAttribute("ordine");
        this.edizione = (elemento.getElementsByTagName("edizione").item(0).getTextContent());
        this.descrizione = (elemento.getElementsByTagName("descrizione").item(0).getTextContent());
        this.data_descrizione = (elemento.getElementsByTagName("data_descrizione").item(0).getTextContent());
    }

    public Issue() {

    }

    public Thread getCaricaImmagine() {
        return caricaImmagine;
    }

    public void setCaricaImmagine(Thread caricaImmagine) {
        this.caricaImmagine = caricaImmagine;
    }

    public void startCaricaImmagine(){
        if(caricaImmagine != null){
            // A Thread can be started only once, so a second call on the same thread throws
            // IllegalThreadStateException.
            caricaImmagine.start();
        }
    }

    public void stopCaricaImmagine(){
        if(caricaImmagine != null){
            // Clearing the field makes later start calls no-ops until a new thread is set.
            // interrupt only signals the thread, which must check the flag to stop.
            caricaImmagine.interrupt();
            caricaImmagine = null;
        }
    }

    public String getPathCover() {
        return pathCover;
    }

    public void setPathCover(String pathCover) {
        this.pathCover = pathCover;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrdine() {
        return ordine;
    }

    public void setOrdine(String ordine) {
        this.ordine = ordine;
    }

    public String getEdizione() {
        return edizione;
    }

    public void setEdizione(String edizione) {
        this.edizione = edizione;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getData_descrizione() {
        return data_descrizione;
    }

    public void setData_descrizione(String data_descrizione) {
        this.data_descrizione = data_descrizione;
    }
}
