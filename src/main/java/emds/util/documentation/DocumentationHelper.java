package emds.util.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.documentation.DocumentationService;
import emds.epi.impl.modell.DeploymentHelper;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.util.swing.ProgressIndicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Adds the documentation of a scenario to scenario zip files, using the {@link DocumentationService}.
 */
public class DocumentationHelper
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    private DocumentationHelper()
    {
    }

    /**
     * Writes the documentation of the scenario as entries into the zip stream.
     *
     * @param zipStream the zip stream to write to; it stays open
     * @param scenario the scenario to document
     * @param progressIndicator receives progress information, may be <code>null</code>
     * @throws EpiBaseException if the documentation cannot be generated
     */
    public static void exportDocumentationAsZip(ZipOutputStream zipStream, ProcessScenario scenario,
        ProgressIndicator progressIndicator) throws EpiBaseException
    {
        DocumentationService service = lookupService();
        if (service == null)
        {
            logger.warning("no " + DocumentationService.NAME + " available, scenario documentation not exported");
            return;
        }
        service.exportDocumentationAsZip(zipStream, scenario, progressIndicator);
    }

    /**
     * Returns a copy of a scenario image (the zip file of a deployed scenario) with the documentation of the
     * scenario attached. Documentation entries already in the image are replaced by the new ones.
     *
     * @param scenarioImage the zip data of the scenario
     * @return the zip data with the documentation; the image itself if no documentation service is available
     * @throws EpiBaseException if the image cannot be read or the documentation cannot be generated
     */
    public static byte[] attachScenarioDocumentation(byte[] scenarioImage) throws EpiBaseException
    {
        if (scenarioImage == null)
        {
            return null;
        }
        DocumentationService service = lookupService();
        if (service == null)
        {
            logger.warning("no " + DocumentationService.NAME + " available, scenario image returned without documentation");
            return scenarioImage;
        }
        try
        {
            // 1. generate the documentation into a zip of its own
            byte[] documentation;
            InputStream imageIn = new ByteArrayInputStream(scenarioImage);
            try
            {
                StreamBasedFileSystemScenario scenario = DeploymentHelper.createFromZipFile(imageIn);
                ByteArrayOutputStream docuBuffer = new ByteArrayOutputStream();
                ZipOutputStream docuZip = new ZipOutputStream(docuBuffer);
                service.exportDocumentationAsZip(docuZip, scenario, null);
                docuZip.finish();
                docuZip.close();
                documentation = docuBuffer.toByteArray();
            }
            finally
            {
                imageIn.close();
            }

            // 2. the image entries that the documentation does not replace, then the documentation
            Set<String> docuNames = listEntryNames(documentation);
            ByteArrayOutputStream result = new ByteArrayOutputStream(scenarioImage.length + documentation.length);
            ZipOutputStream resultZip = new ZipOutputStream(result);
            copyEntries(scenarioImage, resultZip, docuNames);
            copyEntries(documentation, resultZip, null);
            resultZip.finish();
            resultZip.close();
            return result.toByteArray();
        }
        catch (IOException e)
        {
            throw new TechnicalException("Failed to attach the scenario documentation", e, false);
        }
    }

    private static DocumentationService lookupService()
    {
        try
        {
            return ServiceRegistry.getServiceInstance(DocumentationService.NAME, DocumentationService.class);
        }
        catch (RuntimeException e)
        {
            logger.log(Level.FINE, "lookup of " + DocumentationService.NAME + " failed", e);
            return null;
        }
    }

    private static Set<String> listEntryNames(byte[] zipData) throws IOException
    {
        Set<String> names = new HashSet<String>();
        ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zipData));
        try
        {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry())
            {
                names.add(entry.getName());
            }
        }
        finally
        {
            zipIn.close();
        }
        return names;
    }

    /**
     * Copies the entries of the zip data into the zip stream, leaving out the excluded names.
     */
    private static void copyEntries(byte[] zipData, ZipOutputStream target, Set<String> excluded) throws IOException
    {
        ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(zipData));
        try
        {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry())
            {
                if (excluded != null && excluded.contains(entry.getName()))
                {
                    continue;
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                if (entry.getTime() != -1)
                {
                    copy.setTime(entry.getTime());
                }
                copy.setComment(entry.getComment());
                target.putNextEntry(copy);
                int count;
                while ((count = zipIn.read(buffer)) > 0)
                {
                    target.write(buffer, 0, count);
                }
                target.closeEntry();
            }
        }
        finally
        {
            zipIn.close();
        }
    }
}
