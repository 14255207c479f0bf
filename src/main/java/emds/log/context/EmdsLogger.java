package emds.log.context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Scenario logging: each installed scenario gets its own log file, written by the java.util.logging
 * logger {@value #SCENARIO_LOGGER_PREFIX}&lt;scenario id&gt;. The file settings come from the scenario
 * logging configuration (a properties file, see {@link #initScenarioLoging(String)}).
 */
public class EmdsLogger
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** Prefix of the names of the scenario loggers. */
    public static final String SCENARIO_LOGGER_PREFIX = "emds.scenario.";

    /** Setting: file pattern of java.util.logging.FileHandler; may use ${SCENARIO.ID} and ${SCENARIO.NAME}. */
    public static final String PATTERN = "scenario.pattern";

    /** Setting: level of the scenario loggers. */
    public static final String LEVEL = "scenario.level";

    /** Setting: size limit of one log file in bytes. */
    public static final String LIMIT = "scenario.limit";

    /** Setting: number of rotated log files. */
    public static final String COUNT = "scenario.count";

    private static final Properties settings = defaultSettings();

    private static final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

    /** The loggers with an open log file: the log manager itself keeps loggers only weakly. */
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    private static Properties defaultSettings()
    {
        Properties result = new Properties();
        result.setProperty(PATTERN, "%t/orchestra_scenario_${SCENARIO.ID}_%g.log");
        result.setProperty(LEVEL, "INFO");
        result.setProperty(LIMIT, "10485760");
        result.setProperty(COUNT, "5");
        return result;
    }

    /**
     * Reads the scenario logging configuration from the given properties file; settings missing
     * there keep their defaults.
     */
    public static void initScenarioLoging(String configurationPath)
    {
        File file = new File(configurationPath);
        if (!file.isFile())
        {
            logger.warning("Scenario logging configuration " + configurationPath + " not found, using defaults");
            return;
        }
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            loaded.load(in);
        }
        catch (IOException e)
        {
            logger.log(Level.WARNING, "Failed to read scenario logging configuration " + configurationPath, e);
            return;
        }
        synchronized (settings)
        {
            settings.putAll(loaded);
        }
    }

    /**
     * Opens the log file of a scenario and attaches it to the scenario logger. An open log of the
     * scenario is closed first.
     *
     * @param scenarioID the scenario identifier
     * @param parameters values for the placeholders ${NAME} of the file pattern (SCENARIO.ID, SCENARIO.NAME)
     * @throws IOException if the log file cannot be opened
     */
    public static void initScenarioLogger(String scenarioID, Map<String, Object> parameters) throws IOException
    {
        releaseLogging(scenarioID);
        String pattern;
        Level level;
        int limit;
        int count;
        synchronized (settings)
        {
            pattern = settings.getProperty(PATTERN);
            level = Level.parse(settings.getProperty(LEVEL).trim());
            limit = Integer.parseInt(settings.getProperty(LIMIT).trim());
            count = Integer.parseInt(settings.getProperty(COUNT).trim());
        }
        pattern = pattern.replace("${SCENARIO.ID}", fileNamePart(scenarioID));
        if (parameters != null)
        {
            for (Map.Entry<String, Object> entry : parameters.entrySet())
            {
                pattern = pattern.replace("${" + entry.getKey() + "}", fileNamePart(String.valueOf(entry.getValue())));
            }
        }
        if (!pattern.startsWith("%"))
        {
            File parent = new File(pattern).getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            {
                throw new IOException("Cannot create log directory " + parent);
            }
        }
        FileHandler handler = new FileHandler(pattern, limit, count, true);
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(level);
        Logger scenarioLogger = getScenarioLogger(scenarioID);
        scenarioLogger.setLevel(level);
        scenarioLogger.addHandler(handler);
        handlers.put(scenarioID, handler);
        loggers.put(scenarioID, scenarioLogger);
    }

    /**
     * Closes the log file of a scenario.
     */
    public static void releaseLogging(String scenarioID)
    {
        if (scenarioID == null)
        {
            return;
        }
        Handler handler = handlers.remove(scenarioID);
        if (handler != null)
        {
            getScenarioLogger(scenarioID).removeHandler(handler);
            handler.close();
            loggers.remove(scenarioID);
        }
    }

    /**
     * Returns the logger of a scenario.
     */
    public static Logger getScenarioLogger(String scenarioID)
    {
        return Logger.getLogger(SCENARIO_LOGGER_PREFIX + scenarioID);
    }

    private static String fileNamePart(String value)
    {
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
