/*
 * Loads toolbar buttons from a property-list XML file. getMenuItems opens the file at the given
 * path if it exists, otherwise the bundled toolbar_buttons.xml asset, and readToolbars parses it
 * with xmlwise. For each button readToolbars also downloads the icon into an ICONS folder under
 * the app's files directory, so it does network and file work for every entry.
 */
package it.solsaren.models;

import android.content.Context;

import it.taldalor.taldalor.utility.NetworkUtility;
import it.taldalor.taldalor.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class ToolbarButton implements Serializable
{
	public static final String	TAG		= ToolbarButton.class.getSimpleName();
	private String				title;
	private String				icon;
	private String				path_icon;
	private String				url;

	public String getTitle()
	{
		return title;
	}

	public String getIcon()
	{
		return icon;
	}

	public String getUrl()
	{
		return url;
	}

	public String getPath_icon()
	{
		return path_icon;
	}

	// ===================================================================================
	// PARSING
	// ===================================================================================
	public static ArrayList<ToolbarButton> getMenuItems(Context context, String pathFile)
	{
		// Stays null, and is returned as null, when anything fails: an asset that cannot be opened
		// leaves the stream null, which surfaces in readToolbars as a NullPointerException caught
		// below.
		ArrayList<ToolbarButton> toolbarButtons = null;
		File file = new File(pathFile);
		InputStream inputStream = null;
		try
		{
			if (file.exists())
			{
				inputStream = new FileInputStream(pathFile);
			}
			else
			{
				inputStream = context.getAssets().open("toolbar_buttons.xml");
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		try
		{
			toolbarButtons = readToolbars(context, inputStream);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlParseException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}

		return toolbarButtons;
	}

	private static ArrayList<ToolbarButton> readToolbars(Context context, InputStream inputStream) throws XmlParseException, IOException, JSONException
	{
		ArrayList<ToolbarButton> toolbarButtons = new ArrayList<ToolbarButton>();

		String line;
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder total = new StringBuilder();
		// Lines are joined without their line breaks before the text is parsed.
		while ((line = r.readLine()) != null)
		{
			total.append(line);
		}

		Map<String, Object> valori = Plist.fromXml(total.toString());

		String folder_icon = context.getFilesDir().getAbsolutePath() + "/ICONS/";
		File file = new File(folder_icon);
		if (!file.exists())
			file.mkdirs();

		// The root dictionary must hold a "toolbar_items" array of dictionaries. Null entries are
		// skipped, and a missing key gives a null list whose size() call throws
		// NullPointerException, which getMenuItems catches.
		ArrayList<HashMap<String, String>> array_valori = (ArrayList<HashMap<String, String>>)valori.get("toolbar_items");
		for (int i = 0; i < array_valori.size(); i++)
		{
			if (array_valori.get(i) != null)
			{
				HashMap<String, String> objectValori = (HashMap<String, String>)array_valori.get(i);
				ToolbarButton button = new ToolbarButton();
				button.icon = objectValori.get("icon");
				button.title = objectValori.get("title");
				button.url = objectValori.get("url");
				
				// The local icon path is the ICONS folder plus Utility.MD5 of the title, so two
				// buttons with the same title share one icon file.
				button.path_icon = folder_icon;
				button.path_icon += Utility.MD5(button.getTitle());

				NetworkUtility.downloadFile(context, button.icon, button.path_icon, null, false);

				toolbarButtons.add(button);
			}
		}

		return toolbarButtons;
	}
}
