/*
 * Picks a free file name in a directory by putting a numeric counter and an underscore in front of
 * the name. makeUniqueFilename strips any counter the requested name already has, lists the
 * sibling files matching the regex filter built by getRegExFileNameFilter, and returns the name
 * with the lowest counter not yet in use.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.SyntaxException;
import emds.util.SourcePos;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class AutoDeploymentFileUtils
{
    /**
     * Returns fileName unchanged when no file of that name exists in directory.
     */
    public static String makeUniqueFilename(File directory, String fileName)
    {
        File archiveFile = new File(directory, fileName);
        String suffix = fileName; // the original name without counter, may equal fileName
        if (archiveFile.exists())
        {
            // peek for existing counters in fileName, and ignore them
            {
                // When the name starts with digits followed by '_', suffix becomes the text after
                // the underscore, so "2_report.zip" counts as "report.zip"; a SyntaxException
                // leaves suffix as the whole name.
                SourcePos pos = new SourcePos(fileName, 1);
                if (pos.atNumber())
                {
                    try
                    {
                        pos.readIntegerString();
                        if (pos.at('_'))
                        {
                            pos.skip1();
                            suffix = pos.readRest();
                        }
                    }
                    catch (SyntaxException e)
                    {
                    }
                }
            }
            // Pattern.quote makes dots and other regex characters in suffix match literally.
            FilenameFilter filter = getRegExFileNameFilter("[0-9]+_" + Pattern.quote(suffix));

            int maxcounter = 0; // current counter maximum
            HashSet<Integer> counters = new HashSet<Integer>(); // counters already in use
            // listFiles returns null when directory cannot be listed; then no counters are known
            // and the result is "1_" followed by suffix.
            File[] arOfFiles = directory.listFiles(filter);
            if (arOfFiles != null)
            {
                for (File entry : arOfFiles)
                {
                    String entryName = entry.getName();
                    String prefix = entryName.substring(0, entryName.indexOf('_'));
                    int counter = Integer.parseInt(prefix); // must not throw
                    if (counter > maxcounter)
                    {
                        maxcounter = counter;
                    }
                    counters.add(counter);
                }
            }

            // With "1_report.zip" and "3_report.zip" present, counters is {1,3}, so 2 is the first
            // free counter and "2_report.zip" is returned; with {1,2} the loop stops at
            // maxcounter+1 and gives "3_report.zip".
            int counter = 1; // first used is 1, 0 is not possible
            for (; (counter <= maxcounter && counters.contains(counter)); counter++)
            {
            }
            fileName = (counter++) + "_" + suffix;
        }
        return fileName;
    }

    /**
     * The pattern is compiled once, so an invalid regex throws PatternSyntaxException here rather
     * than while files are listed.
     */
    public static FilenameFilter getRegExFileNameFilter(String strRegEx) throws PatternSyntaxException
    {
        // allow pattern-Exceptions, catch them wanted by the caller
        final Pattern objPattern = Pattern.compile(strRegEx);
        return new FilenameFilter()
        {
            private Pattern m_regPattern = objPattern;

            // The whole file name must match, not just part of it, and the directory argument is
            // ignored.
            @Override
            public boolean accept(File file, String fileName)
            {
                return m_regPattern.matcher(fileName).matches();
            }
        };
    }
}
