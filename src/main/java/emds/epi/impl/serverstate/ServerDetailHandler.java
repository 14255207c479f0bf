/*
 * Collects server diagnostics into a ZIP stream that the caller supplies: configuration files, two
 * sets of log files and an info.xml describing the running server. Each add method writes its own
 * entries. All of them except addSystemInfo return a short status text instead of throwing on I/O
 * problems. addSystemInfo takes three status strings, which it records in the general block of
 * info.xml. All directory copying goes through copyAllFiles, which places a directory's top-level
 * files under a fixed folder prefix in the archive.
 */
package emds.epi.impl.serverstate;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.ServerInfo;
import emds.epi.impl.util.ResourceHelper;
import emds.util.PathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.LogManager;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServerDetailHandler {

    /**
     * Archive folder prefixes; entry names are prefix plus file name, so each prefix must end with
     * a slash.
     */
    private static final String CONFIG = "config/";
    private static final String LOG = "log/";
    /**
     * Logging property key whose value is the file handler's output file pattern.
     */
    private static final String LOG_PATTERN = "java.util.logging.FileHandler.pattern";

    /**
     * Adds all files from ./config of runtime to zipOutputStream. External environmentSettings are added too.
     */
    public static String addConfigFiles(ZipOutputStream zipOut) {
        // Status text built up over both steps; without an external file it starts with " |
        // config-folder: ".
        String result = "";

        // external envSettings if configured by java property or environment variable
        File extEnvSett = externalEnvironmentSettings();
        // Only the system property and then the environment variable are checked; null means
        // neither names an existing file.
        if (extEnvSett != null) {
            FileInputStream fis = null;

            result += "external environment settings: " + extEnvSett.getAbsolutePath();
            try {
                fis = new FileInputStream(extEnvSett);

                // read file into bytes[]
                byte[] bytes = new byte[(int) extEnvSett.length()];
                fis.read(bytes);

                // add external environment settings file
                zipOut.putNextEntry(new ZipEntry(CONFIG + "environment_settings_ext.xml"));
                zipOut.write(bytes);
                zipOut.closeEntry();
            } catch (IOException e) {
                // entry is not added, the error is reported in the result
                result += " error: " + e.getMessage();
            } finally {
                ResourceHelper.close(fis);
            }
        }

        // With a binary path of /opt/app this gives /opt/app/config/.
        String configPath = PathResolver.getBinaryPath() + "/" + CONFIG;
        result += " | config-folder: " + copyAllFiles(configPath, zipOut, CONFIG);

        return result;
    }

    public static String addOrchestraLogFiles(ZipOutputStream zipOut) {
        String value = LogManager.getLogManager().getProperty(LOG_PATTERN);
        // With no file handler pattern configured, copyAllFiles reports "path doesn´t exist" and
        // adds nothing.
        if (value == null) {
            return copyAllFiles(null, zipOut, LOG + "orchestra/");
        }
        // Expands only the home and temp placeholders. The example pattern %h/logs/orchestra%g.log
        // with home /home/svc becomes /home/svc/logs/orchestra%g.log. Placeholders left in the
        // file name do not matter, since only the parent directory is used.
        value = value.replace("%h", System.getProperty("user.home"))
                .replace("%t", System.getProperty("java.io.tmpdir"));
        File logFile = new File(value);

        // Every file in the log directory is copied, not just the handler's file; a pattern
        // without a directory part gives a null parent and the "path doesn´t exist" status.
        String orchestraLogPath = logFile.getParent();
        return copyAllFiles(orchestraLogPath, zipOut, LOG + "orchestra/");
    }

    public static String addTomcatLogFiles(ZipOutputStream zipOut) {
        EnvironmentSettingsService baseService = (EnvironmentSettingsService)
                ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);

        // A null or empty parameter value gives the "path doesn´t exist" status.
        String tomcatLogPath = baseService.getParameterValue("logging.log.tomcat.path");
        return copyAllFiles(tomcatLogPath, zipOut, LOG + "tomcat/");
    }


    public static void addSystemInfo(String configState, String orchestraLogState, String tomcatLogState,
                                      ZipOutputStream zipOut) throws EpiBaseException {

        GeneralInfo general = new GeneralInfo(configState, orchestraLogState, tomcatLogState);
        ServerInfo overview  = ((ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class)).getServerInfo();
        Properties properties = System.getProperties();
        HashMap<String, String> systemProps = new HashMap<>();
        // Copies only String-valued properties into a plain map for the registered map converter.
        for (String name : properties.stringPropertyNames()) {
            systemProps.put(name, properties.getProperty(name));
        }

        List<String> jvmArgs = new java.util.ArrayList<String>(ManagementFactory.getRuntimeMXBean().getInputArguments());

        XStream xStream = new XStream(new DomDriver("UTF-8"));
        // Aliases make the serialised roots <general> and <overview> instead of class names.
        xStream.alias("general", GeneralInfo.class);
        xStream.alias("overview", ServerInfo.class);

        // mapconverter for properties
        xStream.registerConverter(new StringMapConverter("entry"));

        // setup handling for date values
        DateConverter dcv= new DateConverter(TimeZone.getDefault());
        xStream.registerConverter(dcv);

        // info.xml is assembled by hand: one <content> root wraps several XStream outputs written
        // back to back, with the system properties, environment and JVM arguments grouped inside
        // <details>.
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <content>";
        String footer = "</content>";

        try {
            // SystemInfo
            zipOut.putNextEntry(new ZipEntry("info.xml"));
            zipOut.write(header.getBytes());

            xStream.toXML(general, zipOut);
            xStream.toXML(overview, zipOut);

            zipOut.write("<details>".getBytes());
            xStream.toXML(systemProps, zipOut);
            xStream.toXML(System.getenv(), zipOut);
            xStream.toXML(jvmArgs, zipOut);
            zipOut.write("</details>".getBytes());

            zipOut.write(footer.getBytes());
            zipOut.closeEntry();
        } catch (IOException e) {
            // Unlike the other add methods, I/O failures here are thrown, as TechnicalException.
            throw new TechnicalException(e, false);
        }
    }


    private static String copyAllFiles(String fromPath, ZipOutputStream destination, String subFolder) {

        // A null or empty path writes no entries and returns a status text instead.
        if (fromPath != null && !fromPath.isEmpty()) {
            // change all Windows directory delimiters into forward slashes
            fromPath = fromPath.replace("\\", "/");

            File dir =  new File(fromPath);

            // Also catches paths that do not exist.
            if (!dir.isDirectory()) {
                return fromPath + " is no directory";
            }

            try {
                // Only top-level regular files are added; subdirectories are skipped, not
                // recursed. For example, catalina.log with prefix log/tomcat/ becomes entry
                // log/tomcat/catalina.log.
                for (File current : dir.listFiles()) {
                    if (!current.isDirectory()) {
                        FileInputStream fileIn = new FileInputStream(current);

                        // read file into bytes[]
                        byte[] data = new byte[(int) current.length()];
                        fileIn.read(data);
                        fileIn.close();

                        destination.putNextEntry(new ZipEntry(subFolder + current.getName()));
                        destination.write(data);
                        destination.closeEntry();
                    }
                }

                // Reached only after every file is written; an IOException stops the loop partway,
                // keeps the entries already written and returns "writing error".
                return "ok";
            } catch (IOException e) {
                return "writing error";
            }

        } else {
            return "path doesn\u00b4t exist";
        }
    }

    private static File externalEnvironmentSettings() {

        // The system property wins over the environment variable; a path that does not exist falls
        // through to the next source.
        String path = System.getProperty("orchestra.environment");
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }

        path = System.getenv("ORCHESTRA_ENVIRONMENT");
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }

        return null;
    }
}
