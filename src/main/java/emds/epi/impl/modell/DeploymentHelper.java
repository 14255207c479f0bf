package emds.epi.impl.modell;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.StreamHelper;
import emds.util.documentation.DocumentationHelper;
import emds.util.swing.ProgressIndicator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for deploying scenarios.
 */
public class DeploymentHelper {

    /**
     * Magic file name inside of the deployment zip file containing a data object with the scenarios name
     */
    static final String DEPLOYMENT_INFO = "__deploymentinfo__";


    /**
     * Creates a deployment zip file from a scenario and its container.
     *
     * @param processScenario
     * @param scenario
     * @param exportFile
     * @param progressIndicator
     * @throws IOException
     * @throws EpiBaseException
     */
    public static void createDeploymentFile(ProcessScenario processScenario, Container scenario, File exportFile, ProgressIndicator progressIndicator) throws IOException, EpiBaseException {
        // Zip layout: first the DEPLOYMENT_INFO entry holding the container name, then every
        // container entry under its own name, then the documentation.
        FileOutputStream fOut = null;
        ZipOutputStream zOut = null;
        InputStream fIn = null;
        progressIndicator.onProgressStart("Creating deployment file");
        try {

            fOut = new FileOutputStream(exportFile);
            zOut = new ZipOutputStream(fOut);
            //first entry is the scenario name

            ZipEntry zipNameEntry = new ZipEntry(DEPLOYMENT_INFO);
            zOut.putNextEntry(zipNameEntry);

            // dOut is left open, because closing it would close zOut. The flush pushes the
            // writeUTF bytes (a 2-byte length prefix followed by modified UTF-8) into the current
            // entry before closeEntry.
            DataOutputStream dOut = new DataOutputStream(zOut);
            dOut.writeUTF(scenario.getName());
            dOut.flush();
            zOut.closeEntry();


            for (ScenarioEntry current : scenario.listEntries()) {
                // Skipped because the name is already used by the first entry, and ZipOutputStream
                // rejects duplicate entry names with a ZipException.
                if (current.getName().equals (DEPLOYMENT_INFO))
                    continue;
                ZipEntry zipEntry = new ZipEntry(current.getName());
                zOut.putNextEntry(zipEntry);
                fIn = current.getInputStream();
                StreamHelper.copyToStream(fIn, zOut);
                fIn.close();
                zOut.closeEntry();

            }
            progressIndicator.onProgressEnd (1);
            progressIndicator.onProgressStart("Creating scenario documentation");
            DocumentationHelper.exportDocumentationAsZip(zOut, processScenario, null);
            progressIndicator.onProgressEnd (1);

            zOut.flush();
            zOut.close();
        } finally {
            ResourceHelper.close(fIn);
            // Closing the zip stream also closes fOut. fIn is closed here too, in case a copy
            // failed part-way through.
            ResourceHelper.close(zOut);
        }

    }

    /**
     * Creates a StreamBasedFileSystemScenario object from a orchestra deployment file.
     * The caller is responsible for disposing the returned scenario.
     *
     * @param in a input stream. The caller is responsible for closing the stream
     * @return a stream based file system scenario
     */
    public static StreamBasedFileSystemScenario createFromZipFile(InputStream in) throws IOException, EpiBaseException {

        // The scenario starts with an empty name and takes its content from the zip container.
        ZipContainer zipContainer = new ZipContainer(false);
        zipContainer.initialize(in);
        StreamBasedFileSystemScenario scenario = new StreamBasedFileSystemScenario("");
        scenario.initFromContainer(zipContainer);
        scenario.attachTransientObject("DocumentationService", zipContainer.getDocumenatationMap());
        if (scenario.associationSetExists())
            scenario.readAssociationSet();

        // Only older scenarios are upgraded, in memory. The transformation log is collected in a
        // buffer and logged as a warning only when the upgrade fails. The exception is then
        // rethrown, and on success the log is discarded.
        if (MasterFormatVersion.getRequiredScenarioFormat() > scenario.getFormatVersion()) {
            StringWriter buffer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(buffer);
            try {
                scenario.transformFormat(MasterFormatVersion.getRequiredScenarioFormat(), printWriter);
            } catch (EpiBaseException e) {
                String logInfo = buffer.toString();
                Logger logger = Logger.getLogger("emds.runtime");
                logger.warning(logInfo);
                throw e;
            }
        }
        return scenario;

    }

    /**
     * Reads only the format version from a orchestra zip stream. Same constraints apply as 
     * to createFromZipFile.
     * 
     * @param in a input stream. The caller is responsible for closing the stream
     * @return format version or 0 if no version is stored
     * @throws java.io.IOException
     * @throws emds.epi.decl.exceptions.EpiBaseException
     */
    public static int getScenarioVersionFromZipStream(InputStream in) throws IOException, EpiBaseException {
        // The initial value is never returned: either the parsed value is assigned, or an
        // exception is thrown.
        int version = Integer.MAX_VALUE;
        try {
            ZipContainer zipContainer = new ZipContainer(false);
            zipContainer.initialize(in);
            ScenarioFileFormat scenarioFormat = new ScenarioFileFormat();
            scenarioFormat.setContainer(zipContainer);
            Properties properties = scenarioFormat.loadProperties();
            // A missing property yields 0. A non-numeric value throws NumberFormatException, which
            // is wrapped below like any other failure, IOException included.
            version = Integer.parseInt(properties.getProperty("formatVersion", "0"));
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
        return version;
    }

    /**
     * Reads some basic informations (id, name, description) about a scenario from a zip stream.
     *
     * @param in an input stream
     * @return a ScenarioInfo object
     * @throws IOException
     * @throws EpiBaseException
     */
    public static ScenarioInfoData getScenarioInfoFromZipStream(InputStream in) throws IOException, EpiBaseException {
        ScenarioInfoData scenarioInfo = new ScenarioInfoData();
        try {
            ZipContainer zipContainer = new ZipContainer(false);
            zipContainer.initialize(in);
            ScenarioFileFormat scenarioFormat = new ScenarioFileFormat();
            scenarioFormat.setContainer(zipContainer);
            Properties properties = scenarioFormat.loadProperties();
            // The name comes from the container, not from the properties. The description and UUID
            // come from the properties.
            String name = zipContainer.getName();
            String description = properties.getProperty("description");
            String uniqueIdentifier = properties.getProperty("UUID");

            scenarioInfo.setName(name);
            scenarioInfo.setScenarioID(new ScenarioIdentifier(uniqueIdentifier));
            scenarioInfo.setDescription(description);
        } catch (Exception e) {
            throw new TechnicalException(e, false);
        }
        return scenarioInfo;
    }

    /**
     * Checks if the provided zip stream is readable by this orchestra releases and
     * throws a technical exception if something goes wrong.
     * 
     * @param in
     * @param requiredVersion 
     * @throws java.io.IOException 
     * @throws emds.epi.decl.exceptions.EpiBaseException 
     */
    public static void checkScenarioVersion(InputStream in, int requiredVersion) throws IOException, EpiBaseException {
        int formatVersion = getScenarioVersionFromZipStream(in);
        // Only newer formats are rejected. Example: required 5 and stored 6 throws, while stored 4
        // or a missing version (0) passes.
        if (requiredVersion < formatVersion)
            throw new TechnicalException(String.format("You cannot deploy or redeploy a scenario generated with a newer orchestra version. Expected version %d got version %d", requiredVersion, formatVersion), false);
    }

}
