package it.taldalor.sfogliatore.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtility
{

	/**
	 * Cartella dei dati dell'app, con la "/" finale.
	 */
	public static String getApplicationFolder(Context c)
	{
		return c.getFilesDir().getParent() + "/";
	}

	/**
	 * Cartella delle copertine (creata se manca), con la "/" finale.
	 */
	public static String getFolderCover(Context c)
	{
		File cartella = new File(getApplicationFolder(c) + "cover/");
		if (!cartella.exists())
			cartella.mkdirs();
		return cartella.getAbsolutePath() + "/";
	}

	/**
	 * Copia l'asset nella cartella solo se non c'e' gia' (la copia esistente, con i suoi dati,
	 * resta) e restituisce il percorso del file.
	 */
	public static synchronized String salvaAsset(String nomeAsset, String cartella, Context c)
	{
		File file = new File(cartella, nomeAsset);
		if (!file.exists())
		{
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = c.getAssets().open(nomeAsset);
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int letti;
				while ((letti = in.read(buffer)) != -1)
					out.write(buffer, 0, letti);
				out.close();
				out = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (out != null)
				{
					try { out.close(); } catch (IOException ex) {}
				}
				file.delete();
			}
			finally
			{
				if (in != null)
				{
					try { in.close(); } catch (IOException ex) {}
				}
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * Cancella la cartella con tutto il suo contenuto; se non esiste non fa nulla.
	 */
	public static void deleteFolder(File cartella)
	{
		File[] figli = cartella.listFiles();
		if (figli != null)
			for (File figlio : figli)
				deleteFolder(figlio);
		cartella.delete();
	}

}
