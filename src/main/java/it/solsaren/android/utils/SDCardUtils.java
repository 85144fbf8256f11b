/*
 * Stores the offline track queue in a single file, "track_bck", in the app's external files
 * directory, or under a fixed path when that directory is unavailable. saveTrack writes each track
 * as six fields joined by "::" and ended by ";;". getTrack splits the file the same way and cleans
 * the fields, and deleteTrack removes the file. The three static methods share only the file
 * location.
 */
package it.solsaren.android.utils;

import android.content.Context;

import it.solsaren.android.track.Track;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SDCardUtils {

	public static boolean saveTrack(Context c,ArrayList<Track> coda) throws IOException{
		File root = c.getExternalFilesDir(null);
		if (root == null) {
			root = new File("/mnt/sdcard/ilm") ;
		} 
		File gpxfile = new File(root, "/track_bck");
		// Deleting first lets createNewFile succeed and replace the content completely.
		if(gpxfile.exists()) gpxfile.delete();
		String strCoda = null;
		for (Track t : coda) {
			if (t != null) {
				// Concatenating onto the initial null puts the text "null" in front of the first
				// action. Example: ("MENU","INFO",null,"3",null,null) becomes
				// "nullMENU::INFO::null::3::null::null;;".
				strCoda=strCoda+t.getAzione()+"::";
				strCoda=strCoda+t.getDettaglio()+"::";
				strCoda=strCoda+t.getEdizione()+"::";
				strCoda=strCoda+t.getNumPag()+"::";
				strCoda=strCoda+t.getArtId()+"::";
				strCoda=strCoda+t.getUserId()+";;";
			}
		}
		// a queue with no track writes nothing
		byte data[] = strCoda == null ? null : strCoda.getBytes();
		if (data != null) {
			if (gpxfile.createNewFile()) {
				FileOutputStream fos = new FileOutputStream(gpxfile);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
			}
		}
		return true;
	}
	public static ArrayList<Track> getTrack(Context c) throws IOException{
		File root = c.getExternalFilesDir(null);
		if (root == null) {
			root = new File("/mnt/sdcard/ilm") ;
		} 
		File gpxfile = new File(root, "/track_bck");
		ArrayList<Track> coda=new ArrayList<Track>();
		// A missing file throws FileNotFoundException to the caller.
		FileInputStream fis = new FileInputStream(gpxfile);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			for (int readNum; (readNum = fis.read(buf)) != -1;) {
				bos.write(buf,0,readNum);
			} 
		} finally {
			fis.close();
		}
		byte[] data = bos.toByteArray();
		bos.close();						
		//clean the casse
		String s = new String(data);
		if(s!=null){
			// String.split drops trailing empty strings, so the final ";;" does not produce an
			// empty record.
			String[] tmp_s = s.split(";;");
			if(tmp_s!=null){
				if(tmp_s.length>0){
					for (int i = 0; i < tmp_s.length; i++) {
						String[] s_track_array = tmp_s[i].split("::");
						// Each record must split into at least six "::" fields or the array access
						// throws. The first two fields are cleaned with last=false and the other
						// four with last=true.
						coda.add(new Track(	pulisciTrack(s_track_array[0],false), 
								pulisciTrack(s_track_array[1],false), 
								pulisciTrack(s_track_array[2],true), 
								pulisciTrack(s_track_array[3],true), 
								pulisciTrack(s_track_array[4],true),
								pulisciTrack(s_track_array[5],true)));
					}
				}
			}
		}
		return coda;
	}
	
	public static boolean deleteTrack(Context c){
		File root = c.getExternalFilesDir(null);
		if (root == null) {
			root = new File("/mnt/sdcard/ilm") ;
		}
		File gpxfile = new File(root, "/track_bck");
		if(gpxfile.exists()) 
			gpxfile.delete();
		return true;
	}
	/**
	 * When last is false, every "null" substring is removed, so "nullMENU" becomes "MENU" and a
	 * written null detail becomes "". When last is true, a field ending in ";;" loses each ";;",
	 * and otherwise the exact text "null" (in any case) turns back into null.
	 */
	private static String pulisciTrack(String s,boolean last){
		if(s.endsWith(";;") && last){
			s = s.replace(";;", "");
		}else if(!last){
			s = s.replace("null", "");
		}else if(last){
			if("null".equalsIgnoreCase(s)) s=null;
		}
		return s;
	}
}
