package emds.epi.impl.util;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.landscapedirectory.OrchestraFile;
import emds.util.SourcePos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileUtils
{

    /**
	 * 
	 * Erzeugen, relativ zu $<directory> bezogen, eines eindeutigen Dateinamens für die übergebene Datei $<fileName>
	 * Dateiname muss also kein vollständiger Pfad sein.
	 * Existiert die Datei bereits, wird ein Zähler vorangestellt, z.B. 20_<fileName>
	 * 
	 * @param directory
	 * @param fileName
	 * @return der eindeutige Dateiname (ohne Verzeichnis)
	 * @throws IOException
	 */
	public static String makeUniqueFilename(OrchestraFile directory, String fileName) throws IOException {
		OrchestraFile archiveFile = directory.createEntry(fileName);
		// Numbering starts only when the plain name is taken. Otherwise the name is returned
		// unchanged, even if numbered copies exist.
		if (archiveFile.exists()) {
			String suffix = fileName;
			SourcePos pos = new SourcePos(fileName, 1);
			// A name that already carries a counter, such as "5_report.txt", is reduced to
			// "report.txt". A new counter then replaces the old one instead of giving
			// "1_5_report.txt".
			if (pos.atNumber()) {
				try{
					String number = pos.readIntegerString();
					// At most nine digits are accepted, which matches the filter's {1,9} and keeps
					// Integer.parseInt within int range (999999999 fits).
					if(number.length()<10 && pos.at('_')) {
						// strip an existing counter prefix including the '_'
						pos.skip1();
						suffix = pos.readRest();
					}
				}catch(SyntaxException ex) {
					// no counter prefix, keep the full name
				}
			}
			// Pattern.quote makes dots in the name literal, and the whole entry name must match.
			FilenameFilter filter = getRegExFileNameFilter("[0-9]{1,9}+_" + Pattern.quote(suffix));
			
			int maxcounter=0;
			HashSet<Integer> counters = new HashSet<Integer>();			
			
			OrchestraFile[] arOfFiles = directory.listFiles(filter);
			for(OrchestraFile entry: arOfFiles) {
				
				String entryName = entry.getName();
				// The filter guarantees that only digits come before the first '_', so parseInt
				// cannot fail. "01_report.txt" counts as 1.
				String prefix = entryName.substring(0,entryName.indexOf('_'));
				
				int counter = Integer.parseInt(prefix);
				if(counter>maxcounter) {
					maxcounter = counter;
				}
				counters.add(counter);
			}
			
			int counter;
			// The smallest free counter from 1 is taken. With 1_ and 3_ present the result is 2_;
			// with 1_ to 3_ the loop ends at 4; with none, maxcounter is 0 and counter stays 1.
			for(counter=1;counter<=maxcounter;counter++) {
				if(!counters.contains(counter)) {
					break;
				}
			}
			
			// Please note, we take minimum not used counter (not any value)
			
			fileName = (counter++) + "_" + suffix;
		}
		return fileName;
	}
	
	/**
	 * Verschieben einer Datei in ein anderes Arbeitsverzeichnis
	 * 
	 * Der Zielname wird über makeUniqueFilename eindeutig gemacht.
	 * 
	 * @param currentFile
	 * @param targetDirectory
	 * @param strTargetSuffix -
	 *            suffix des Zielfiles (mit oder ohne Punkt), oder <code>null</code> fuer identischen
	 *            Suffix wie bei <code>currentFile</code>
	 * @return die archivierte Datei
	 */
	public static OrchestraFile archiveFile(OrchestraFile currentFile, OrchestraFile targetDirectory,
			String strTargetSuffix) throws IOException
	{
		if (targetDirectory.exists() == false)
		{
			targetDirectory.mkdirs();
		}

		String fileName = getFilenameWithoutSuffix(currentFile);
		String strSuffix;
		if (strTargetSuffix != null)
		{
			strSuffix = strTargetSuffix;
		} else
		{
			strSuffix = getFilenameSuffix(currentFile);
		}
		// A file without a dot and no target suffix stays bare ("data"). "txt" or ".txt" turns
		// "data.csv" into "data.txt", while "" becomes "." and yields "data.".
		if (strSuffix == null)
		{
			strSuffix = "";
		} else if (strSuffix.startsWith(".") == false)
		{
			strSuffix = "." + strSuffix;
		}

		String newName = fileName + strSuffix;
		newName = makeUniqueFilename(targetDirectory, newName);

		OrchestraFile archiveFile = targetDirectory.createEntry(newName);
		currentFile.moveTo(archiveFile);
		return archiveFile;
	}

	/**
	 * liefert Suffix inklusive '.', oder <code>null</code> ohne Suffix
	 * 
	 * @param file
	 */
	public static String getFilenameSuffix(OrchestraFile file)
	{
		String strName = file.getName();
		// The last dot is used: "a.tar.gz" gives ".gz" and ".profile" gives the whole name.
		int nIndex = strName.lastIndexOf('.');
		if (nIndex != -1)
		{
			return strName.substring(nIndex);
		}
		return null;
	}

	/**
	 * Ermitteln des Filenamens ohne Suffix
	 * 
	 * @param strName
	 */
	public static String getFilenameWithoutSuffix(String strName)
	{
		// ".profile" gives "" and "a.tar.gz" gives "a.tar".
		int nIndex = strName.lastIndexOf('.');
		if (nIndex != -1)
		{
			return strName.substring(0, nIndex);
		}
		return strName;
	}

	/**
	 * Ermitteln des Filenamens ohne Suffix
	 * 
	 * @param file
	 */
	public static String getFilenameWithoutSuffix(OrchestraFile file)
	{
		return getFilenameWithoutSuffix(file.getName());
	}

	/**
	 * liefert ein File-Objekt, das aus dem übergebenen File-Objekt - unter
	 * anderem - durch einen ausgetauschten Suffix gebuildet wird.
	 * Achtung: *.csv.additional.txt wird zu *.csv.additional.<suffix>
	 * 
	 * Beispiel: am Ende txt, strSuffix="ai" - *.txt wird zu *.ai
	 * 
	 * @param file
	 * @param strSuffix -
	 *            ohne führenden Punkt
	 */
	public static File makeFileWithSuffix(File file, String strSuffix)
	{
		String strName = file.getName();
		int nIndex = strName.lastIndexOf('.');

		File newFile = null;
		if (nIndex != -1)
		{
			// Everything up to and including the last dot is kept: "a.b.txt" with "ai" becomes
			// "a.b.ai".
			newFile = new File(file.getParent(), strName.substring(0, nIndex + 1) + strSuffix);
		} else
		{
			newFile = new File(file.getParent(), strName + '.' + strSuffix);
		}

		return newFile;
	}

	/**
	 * liefert einen Dateinamen, der aus dem übergebenen String gebuildet wird.
	 * Achtung: *.csv.additional.txt wird zu *.csv.additional.<suffix>
	 * 
	 * Beispiel: am Ende txt, strSuffix="ai" - *.txt wird zu *.ai
	 * 
	 * @param strName
	 * @param strSuffix -
	 *            ohne führenden Punkt
	 */
	public static String makeFileNameWithSuffix(String strName, String strSuffix)
	{
		int nIndex = strName.lastIndexOf('.');

		String newFile = null;
		if (nIndex != -1)
		{
			newFile = strName.substring(0, nIndex + 1) + strSuffix;
		} else
		{
			newFile = strName + '.' + strSuffix;
		}

		return newFile;
	}

	/**
	 * liefert einen Dateifilter für "listFiles()" zurück, mit dem auf die
	 * übergebene Regular Expression gefilter wird.
	 * 
	 * @param strRegEx
	 */
	public static FilenameFilter getRegExFileNameFilter(String strRegEx) throws PatternSyntaxException
	{
		final Pattern objPattern = Pattern.compile(strRegEx);

		return new FilenameFilter() {
			private Pattern m_regPattern = objPattern;

			public boolean accept(File file, String strName)
			{
				// matches() requires the whole name to match. The directory argument is not used.
				return m_regPattern.matcher(strName).matches();
			}
		};
	}

	/**
	 * Löscht ein übergebenes Verzeichnis aus dem Filesystem.
	 * 
	 * @param dir
	 * @return true wenn das Verzeichnis gelöscht wurde oder nicht existierte
	 */
	public static boolean deleteDirectory(final File dir)
	{
		if (!dir.exists())
		{
			return true;
		}

		// listFiles returns null when dir is not a directory, so an existing dir must be one. The
		// first failed delete returns false and leaves the rest in place.
		for (File file : dir.listFiles())
		{
			if (file.isFile())
			{
				if (!file.delete())
					return false;
			}
			if (file.isDirectory())
			{
				if (!deleteDirectory(file))
					return false;
			}
		}
		return dir.delete();
	}

	/**
	 * Erzeugt ein übergebenes Verzeichnis im Filesystem, sofern noch nicht
	 * vorhanden.
	 * 
	 * @param dir
	 * @return true wenn das Verzeichnis existiert oder angelegt wurde
	 */
	public static boolean createDirectory(File dir)
	{
		boolean bResult = false;

		if (dir.exists())
		{
			bResult = true;
		} else
			try
			{
				// mkdir creates only the last level, so the parent must already exist.
				bResult = dir.mkdir();

			} catch (SecurityException se)
			{
				// no permission to create it
			}
		return bResult;
	}

	/**
	 * Reads the contents of the file into a String
	 * 
	 * @param filepath
	 * @throws IOException
	 * 
	 */
	public static String readFileAsString(String filepath) throws java.io.IOException
	{

		BufferedReader reader = null;
		StringBuilder stringBuilder = new StringBuilder();
		try
		{
			// FileReader decodes with the platform default charset.
			reader = new BufferedReader(new FileReader(filepath));
			String line = null;
			String ls = System.getProperty("line.separator");
			// readLine strips line ends, so every line, the last included, ends with the platform
			// separator afterwards.
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line);
				stringBuilder.append(ls);

			}
		} finally
		{
			if (reader != null)
				reader.close();
		}

		return stringBuilder.toString();

	}

}
