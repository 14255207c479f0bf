package emds.util.programming;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Java Compiler utility. Compiles java sources to bytecode. The compilation is done outside of this
 * java virtual machine.
 */
public class JDKCompiler {
    /** All Java versions supported for compilation target. */
    public static final String[] SUPPORTED_JDK_VERSIONS = new String[] {"1.5", "1.6", "1.7", "1.8"};
    /** Path to java development kit. */
    private String jdkPath;
    /** Will be the classpath used for compilation, serverside. */
    private String classPath;
    /** Target java version. */
    private String targetVersion;

    /**
     * Compares as strings against the first three characters of the running JVM's java.version, so
     * "1.6" against "1.8" is accepted. A null or empty target counts as "1.5".
     */
    public static boolean isVersionAcceptable(String targetVersion) {
        String versionGui = System.getProperty("java.version").substring(0, 3);

        if ((targetVersion == null) || (targetVersion.length() == 0)) {
            targetVersion = "1.5";
        }

        if (targetVersion.compareTo(versionGui) > 0) {
            return false;
        }

        return true;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    /**
     * Instantiates this utility.
     * 
     * @param jdkPath
     *            points to the java development kit.
     * @param classPath
     *            the classpath used for compilation.
     * @param targetVersion
     *            {@link #SUPPORTED_JDK_VERSIONS}.
     * @throws ConfigurationException
     */
    public JDKCompiler(String jdkPath, String classPath, String targetVersion) throws ConfigurationException {
        if ((jdkPath == null) || (jdkPath.length() == 0)) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.path_to_java_developement_kit_(jdk)_not_properly_set"));
        }

        if ((targetVersion == null) || (targetVersion.length() == 0)) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.java_version_not_properly_set"));
        }

        Set<String> supportedVersions = new HashSet<>();
        for (String version : SUPPORTED_JDK_VERSIONS) {
            supportedVersions.add(version);
        }

        if (!supportedVersions.contains(targetVersion)) {
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.java_version_not_properly_set"));
        }

        // Math.min keeps substring from failing when java.version is shorter than three
        // characters.
        String versionGui = System.getProperty("java.version").substring(0,
                Math.min(3, System.getProperty("java.version").length()));

        // A target newer than the running JVM, compared as strings, is rejected before any field
        // is set.
        if (targetVersion.compareTo(versionGui) > 0) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.java_version_not_correct",
                    new Object[] {targetVersion, versionGui}));
        }

        this.classPath = classPath;
        this.jdkPath = jdkPath;
        this.targetVersion = targetVersion;

        // With no classpath given, this JVM's own classpath is used.
        if ((this.classPath == null) || (this.classPath.length() == 0)) {
            this.classPath = System.getProperty("java.class.path");
        }
    }

    /**
     * Builds the compilation parameters.
     * 
     * @param binPath
     *            points to the output path.
     * @param source
     *            java source file.
     * @param libPath
     *            path to auxillary jars.
     * @return the parameter array.
     */
    private String[] makeExecParams(File binPath, File source, File libPath) {
        // Eight fixed arguments: the javac path, then -target, -cp and -source each with its
        // value, and the source file last.
        String[] cmdArray = new String[8];

        String libPart = File.pathSeparator;
        for (File jar : libPath.listFiles()) {
            libPart += jar.getAbsolutePath() + File.separator;
        }

        cmdArray[0] = this.jdkPath + File.separator + "bin" + File.separator + "javac";
        cmdArray[1] = "-target";
        cmdArray[2] = this.targetVersion;
        cmdArray[3] = "-cp";
        cmdArray[4] = this.classPath + File.pathSeparator + binPath.getAbsolutePath() + File.pathSeparator
                + libPath.getAbsolutePath() + "/*";
        cmdArray[5] = "-source";
        cmdArray[6] = this.targetVersion;
        cmdArray[7] = source.getAbsolutePath();

        return cmdArray;
    }

    /**
     * Replaces a qualified classname as file path.
     * 
     * @param binDir
     *            the output directory.
     * @param className
     *            the fully qualified classname.
     * @return the file object for the temporary classfile.
     */
    private File makeJavaBinaryFile(File binDir, String className) {
        // Turns a qualified name into a file below binDir, e.g. "a.b.C" becomes bin/a/b/C.class
        // where the separator is '/'.
        String fullName = className.replace(".", File.separator);
        int idxLast = fullName.lastIndexOf('.');

        if (idxLast > 0) {
            String subPath = fullName.substring(0, idxLast);
            String name = fullName.substring(idxLast + 1);

            return new File(new File(binDir, subPath), name);
        } else {
            return new File(binDir, fullName + ".class");
        }
    }

    /**
     * Prepares all additional base classes into a given directory path structure.
     * 
     * @param tempDir
     *            the temporary directory.
     * @param additionalClasses
     *            the additional javaclasses as byte arrays.
     * @return the out dir.
     * @throws IOException
     *             an IO exception occured.
     */
    private File prepareClasses(File tempDir, Map<String, byte[]> additionalClasses) throws IOException {
        File binDir = new File(tempDir, "bin");
        binDir.mkdirs();

        for (Map.Entry<String, byte[]> entry : additionalClasses.entrySet()) {
            File javaClassFile = makeJavaBinaryFile(binDir, entry.getKey());
            // Package directories must exist before the class file can be written.
            javaClassFile.getParentFile().mkdirs();

            FileOutputStream fOut = new FileOutputStream(javaClassFile);
            StreamHelper.copyToStream(new ByteArrayInputStream(entry.getValue()), fOut);
            fOut.close();
        }

        return binDir;
    }

    /**
     * Prepares all additional jars into a given directory.
     * 
     * @param tempDir
     *            the temporary directory.
     * @param additionalJars
     *            list of jar files as byte array.
     * @return the lib path.
     * @throws IOException
     *             an IO exception occured.
     */
    private File prepareJars(File tempDir, Map<String, byte[]> additionalJars) throws IOException {
        File libDir = new File(tempDir, "lib");
        libDir.mkdirs();

        for (Map.Entry<String, byte[]> entry : additionalJars.entrySet()) {
            // The map key is used as the jar's file name inside lib.
            File jarFile = new File(libDir, entry.getKey());

            FileOutputStream fOut = new FileOutputStream(jarFile);
            StreamHelper.copyToStream(new ByteArrayInputStream(entry.getValue()), fOut);
            fOut.close();
        }

        return libDir;
    }

    /**
     * Makes a recursive delete on the temporary directory.
     * 
     * @param directory
     *            the temporary directory.
     */
    private void recursiveDelete(File directory) {
        File[] result = directory.listFiles();
        // Children are deleted before their directory, because a directory that still has entries
        // cannot be deleted.
        for (File entry : result) {
            if (entry.isDirectory()) {
                recursiveDelete(entry);
            }
            entry.delete();
        }
    }

    /**
     * Prepares the package name for use in the sources package header and format.
     * 
     * @param packageName
     *            the original package name.
     * @return the formatted package name.
     */
    private String preparePackageName(String packageName) {
        // -- PACKAGE NAME MUST END WITH '.'
        if ((packageName == null) || (packageName.length() == 0)) {
            packageName = "";
        }
        // For example "a.b" becomes "a.b.". A null or empty name stays "", so the collected class
        // names have no package prefix.
        if ((packageName.length() > 0) && !packageName.endsWith(".")) {
            packageName += ".";
        }

        return packageName;
    }

    /**
     * Compiles the source java sources. The compilation is executed outside with the maps as input data.
     * 
     * @param packageName
     *            the package name of the source sources.
     * @param name
     *            the simple classname
     * @param source
     *            the sources.
     * @param additionalClasses
     *            all supporting java classes to use. Given as fully qualified classname, ready to write.
     *            The internal package path must also be a part of the classname, used for assigning an
     *            outer package context to the classes.
     * @param additionalJars
     *            all additional jars which must be used for compilation and execution, given by a
     *            name and the data as a byte array.
     * @return provides the text result or the class on success and a flag if it is an error.
     */
    public CompileResult compile(String packageName, String name, String source,
            Map<String, byte[]> additionalClasses, Map<String, byte[]> additionalJars) {
        String tempDir = System.getProperty("java.io.tmpdir");
        // The current time in milliseconds names the working directory below java.io.tmpdir.
        File javaDir = new File(tempDir, "tmp_orc_" + System.currentTimeMillis());

        CompileResult compResult = new CompileResult();
        File binPath = null;
        File libPath = null;
        packageName = preparePackageName(packageName);

        try {
            binPath = prepareClasses(javaDir, additionalClasses);
            libPath = prepareJars(javaDir, additionalJars);

            // -- WRITE SOURCE IN A TEMP FILE
            File fSource = new File(javaDir, name + ".java");
            FileOutputStream fOut = new FileOutputStream(fSource);
            fOut.write(source.getBytes());
            fOut.close();

            Process extProcess;
            // Start the compilation
            extProcess = Runtime.getRuntime().exec(makeExecParams(binPath, fSource, libPath), null, javaDir);
            // Both output pipes are drained on their own threads before waitFor, so javac cannot
            // block on a full pipe buffer.
            AsyncReader readerIn = new AsyncReader(extProcess.getInputStream());
            AsyncReader readerErr = new AsyncReader(extProcess.getErrorStream());
            readerIn.start();
            readerErr.start();

            int resultCode = extProcess.waitFor();
            // Joining ensures both readers have read all output before it is used.
            readerIn.join();
            readerErr.join();

            // Build the result container
            compResult.appendResultText(readerIn.getRedirectedData()
                    .replace(javaDir.getAbsolutePath() + File.separator, ""));
            compResult.appendResultText(readerErr.getRedirectedData()
                    .replace(javaDir.getAbsolutePath() + File.separator, ""));
            compResult.setErr(resultCode != 0);
            // On failure the result carries only the compiler messages and no classes.
            if (resultCode != 0) {
                return compResult;
            }

            // Load the result class
            File[] result = javaDir.listFiles();
            // Only the top level of the working directory is scanned, so the prepared classes in
            // bin are not returned. Nested classes such as "Foo$1.class" are returned along with
            // "Foo".
            for (File entry : result) {
                if (entry.getName().endsWith("class")) {
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    FileInputStream fIn = new FileInputStream(entry);
                    StreamHelper.copyToStream(fIn, bOut);
                    fIn.close();
                    bOut.close();

                    // Drops the six characters of ".class", so with package "a.b." the file
                    // Foo.class is stored as "a.b.Foo".
                    compResult.addClass(packageName + entry.getName().substring(0, entry.getName().length() - 6),
                            bOut.toByteArray());
                }
            }

        } catch (Exception e) {
            // Any failure while preparing, running or reading marks the result as an error and
            // appends the exception message.
            compResult.setErr(true);
            compResult.appendResultText(LocalizedStringRepository.get("exception.a_general_error_occured:"));
            compResult.appendResultText("========================");
            compResult.appendResultText(e.getMessage());
        } finally {
            // Delete temporary files
            recursiveDelete(javaDir);
            // recursiveDelete only empties the directory; the directory itself is removed here.
            javaDir.delete();
        }

        return compResult;
    }
}
