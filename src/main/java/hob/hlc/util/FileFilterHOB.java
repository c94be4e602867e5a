package hob.hlc.util;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File filter of JFileChooserHOB: accepts folders and the files ending in one of its extensions
 * (compared ignoring case); without extensions every file is accepted.
 */
public class FileFilterHOB extends FileFilter
{
	private Vector<String> vExtensions = new Vector<String>();
	private String szDescription = "";

	/**
	 * @param szExt extension with or without its leading dot, e.g. "zip" or ".tar.gz"
	 */
	public void addExtension(String szExt)
	{
		if (szExt.startsWith("."))
			szExt = szExt.substring(1);
		vExtensions.addElement("." + szExt.toLowerCase(Locale.ENGLISH));
	}

	public void setDescription(String szDescr)
	{
		szDescription = szDescr;
	}

	public boolean accept(File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory() || vExtensions.isEmpty())
			return true;
		String szName = f.getName().toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < vExtensions.size(); i++)
		{
			String szExt = vExtensions.elementAt(i);
			// "x.zip" matches, a bare ".zip" has no name before its extension
			if (szName.endsWith(szExt) && szName.length() > szExt.length())
				return true;
		}
		return false;
	}

	/**
	 * The description followed by the extensions, e.g. "Archives (*.zip, *.jar)".
	 */
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vExtensions.size(); i++)
			sb.append(i == 0 ? "*" : ", *").append(vExtensions.elementAt(i));
		if (szDescription == null || szDescription.length() == 0)
			return sb.toString();
		if (sb.length() == 0)
			return szDescription;
		return szDescription + " (" + sb + ")";
	}
}
