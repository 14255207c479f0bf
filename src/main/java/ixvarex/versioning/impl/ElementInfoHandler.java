/*
 * Stores metadata for scenario elements as small text files beside the working-copy files and
 * reads it back. Each file has a "[BASE]" section, built from the element's reference, revision,
 * state and names, followed by an "[EXT]" section that holds the element's free property map.
 * Values are written quoted, with backslash escapes, in ISO-8859-1, and the matching read methods
 * parse them. Deletion records use the same layout in ".del.local" files and also list owned
 * references, which getDeletedObjects later resolves to further deletion records.
 */
package ixvarex.versioning.impl;

import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.impl.modell.MasterFormatVersion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import ixvarex.versioning.modell.RepositoryStatus;

public class ElementInfoHandler {

    /**
     * Reads the standard java.util.Properties format, not the bracketed section format that the
     * other methods here use.
     */
    public static Properties loadProperties(File inputFile) throws IOException {
        BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(inputFile));
        Properties props = new Properties();
        props.load(bufferedInput);
        // close stream
        bufferedInput.close();
        return props;
    }

    /**
     * The cast means every info passed in must be an ElementInfo, or a ClassCastException is
     * thrown. VERSION records the format that the current code requires, not a format version
     * stored on the element.
     */
    private static Map<String, String> createPropertyMap(ScenarioElementInfo infoExt) {
        ElementInfo info = (ElementInfo) infoExt;
        Map<String, String> result = new HashMap<String, String>();
        result.put("SCENARIO", info.getReference().getProcessScenarioID());
        result.put("ID", "" + info.getReference().getID());
        result.put("REVISION", "" + info.getRevisionNumber());
        result.put("VERSION", "" + MasterFormatVersion.getRequiredScenarioFormat());
        // VERSIONING and SUBTYPE are left out when null. When VERSIONING is missing,
        // readeElementInfo falls back to UNVERSIONED.
        if (info.getVersioningState() != null) {
            result.put("VERSIONING", info.getVersioningState().toString());

        }
        result.put("TYPENAME", info.getReference().getTypeName());
        if (info.getSubtype() != null) {
            result.put("SUBTYPE", info.getSubtype());
        }
        result.put("FULLCLASSNAME", info.getFullClassName());
        result.put("SIMPLECLASSNAME", info.getSimpleClassName());
        result.put("GROUPID", "" + info.getGroupId());
        result.put("NAME", info.getName());
        result.put("DESCRIPTION", info.getElementDescr());
        return result;
    }

    /**
     * The result of delete is ignored, so a record that does not exist is accepted silently.
     */
    public static void deleteDeletionInfo(File basePath, ScenarioElementInfo info) {
        File prop = new File(basePath, VersionFileUtil.getFileNameForReference(info.getReference()) + ".del.local");
        prop.delete();
    }

    /**
     * REFERENCE holds the count, and REFERENCE_0 to REFERENCE_(count-1) hold qualified names in
     * QName string form, as written by writeDeletionRecord. Only references whose own deletion
     * record exists under basePath are returned. A count that is not a number throws
     * NumberFormatException.
     */
    public static List<ScenarioElementInfo> getDeletedObjects(File basePath, ScenarioElementInfo info) throws IOException {
        List<ScenarioElementInfo> result = new ArrayList<ScenarioElementInfo>();
        Map<String, String> props = info.getProperties();
        if (props.containsKey("REFERENCE")) {
            int count = Integer.parseInt(props.get("REFERENCE"));
            for (int i = 0; i < count; i++) {
                String reference = props.get("REFERENCE_" + i);
                Reference element = ReferenceFactory.createReferenceFromQName(QName.valueOf(reference), ScenarioElement.class);
                File prop = new File(basePath, VersionFileUtil.getFileNameForReference(element) + ".del.local");
                if (prop.exists()) {
                    result.add(readeElementInfo(prop));
                }
            }
        }
        return result;
    }

    /**
     * Owned references are put into a set to drop duplicates, then written into the caller's info
     * properties so that the [EXT] section carries them. For example, owned [A, A, B] gives
     * REFERENCE=2 with REFERENCE_0 and REFERENCE_1 in set iteration order. If ownedObjects is null
     * or empty, the map is left unchanged.
     */
    public static void writeDeletionRecord(String workingCopyPath, ScenarioElementInfo  info, List<Reference<?>> ownedObjects) throws IOException {
        String fileName = VersionFileUtil.getFileNameForDelEntryProp(info);
        OutputStream fileOutput = new FileOutputStream(new File(workingCopyPath, fileName));
        OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutput, Charset.forName("ISO-8859-1"));
        BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);
        PrintWriter output = new PrintWriter(bufferedWriter);
        Set<Reference> cleared;
        if (ownedObjects != null && ownedObjects.size() > 0) {
            cleared = new HashSet(ownedObjects);
            int counter = 0;
            info.getProperties().put("REFERENCE", "" + cleared.size());
            for (Reference<?> ref : cleared) {
                info.getProperties().put("REFERENCE_" + counter, ref.getQualifiedName().toString());
                counter++;
            }
        }
        // The headers must come in this order, because readeElementInfo skips the first line and
        // then reads the base map before the extended one.
        output.println("[BASE]");
        writePropertyMap(output, createPropertyMap(info));
        output.println("[EXT]");
        writePropertyMap(output, info.getProperties());
        output.close();
    }



    /**
     * stores the data of the element on the working copy path;
     * @param info element info to store;
     * @param workingCopyPath working copy path;
     * @return the written property file;
     * @throws IOException write errors;
     */
    public static File createElementInfo(ScenarioElementInfo  info, String workingCopyPath) throws IOException {
        String fileName = VersionFileUtil.getFileNameForEntryProp(info);
        File propFile = new File(workingCopyPath, fileName);
        OutputStream fileOutput = new FileOutputStream(propFile);
        OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutput, Charset.forName("ISO-8859-1"));
        BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);
        PrintWriter output = new PrintWriter(bufferedWriter);
        output.println("[BASE]");
        writePropertyMap(output, createPropertyMap(info));
        output.println("[EXT]");
        writePropertyMap(output, info.getProperties());
        output.close();
        return propFile;
    }


    /**
     * Null or empty values are skipped, so on reading they come back as absent (get returns null),
     * not as empty strings. A null map writes nothing.
     */
    public static void writePropertyMap(PrintWriter output, Map<String, String> properties) {
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                // don't add any null or empty value-s.
                if (val == null || val.length() == 0) {
                    continue;
                }
                output.write(key);
                output.write('=');
                writeString(output, val);
                output.println();
            }
        }
    }

    /**
     * Reads lines until end of file or a line starting with '['. That header line is consumed,
     * which is how the caller moves from [BASE] on to [EXT]. The value runs from two characters
     * after the first '=' to one before the end, which drops the quotes. For example, NAME="a b"
     * gives a b. A line without '=' makes substring throw.
     */
    public static Map<String, String> readPropertyMap(BufferedReader reader) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        String line = reader.readLine();
        while (line != null && !line.startsWith("[")) {
            int idx = line.indexOf("=");
            String key = line.substring(0, idx);
            String value = readString(line.substring(idx + 2, line.length() - 1));
            result.put(key, value);
            line = reader.readLine();
        }
        return result;
    }

    /**
     * Reverses writeString: \n, \r and \t become control characters, and any other escaped
     * character, such as a quote or a backslash, is kept as written. A lone trailing backslash is
     * kept as it is.
     */
    private static String readString(String content) {
        StringBuilder sb = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '\\' && i + 1 < content.length()) {
                char n = content.charAt(++i);
                if (n == 'n') {
                    sb.append('\n');
                } else if (n == 'r') {
                    sb.append('\r');
                } else if (n == 't') {
                    sb.append('\t');
                } else {
                    sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Backslashes are doubled first, so that the backslashes added later for quotes and control
     * characters are not doubled again. For example, a"b followed by a newline is written as
     * "a\"b\n".
     */
    private static void writeString(PrintWriter output, String value) {
        output.print('"');
        String content = value.replace("\\", "\\\\");
        content = content.replace("\"", "\\\"");
        content = content.replace("\n", "\\n");
        content = content.replace("\r", "\\r");
        content = content.replace("\t", "\\t");
        output.print(content);
        output.print('"');
    }

    /**
     * For each file that does not end in .prop, looks for a sibling whose name is the full path
     * plus .del.local and parses it. Files without such a sibling are skipped.
     */
    public static List<ElementInfo> readDeletedElementInfo(Collection<File> scenarioFiles)
            throws IOException {
        List<ElementInfo> result = new ArrayList<ElementInfo>();
        for (File entry : scenarioFiles) {
            if (entry.getName().endsWith(".prop")) {
                continue;
            }
            File prop = new File(entry.getAbsolutePath()+".del.local");
            if(prop.exists()){
            readeElementInfo(prop);
            result.add(readeElementInfo(prop));
            }
        }
        return result;
    }

    /**
     * listFiles returns null when the path is not a readable directory, and the loop then throws
     * NullPointerException.
     */
    public static List<ScenarioElementInfo> readElementInfos(File path) throws IOException {
        List<ScenarioElementInfo> result = new ArrayList<ScenarioElementInfo>();
        for (File entry : path.listFiles()) {
            if (!entry.getName().endsWith(".prop")) {
                continue;
            }
            readeElementInfo(entry);
            result.add(readeElementInfo(entry));
        }
        return result;
    }

    /**
     * The first line, expected to be the [BASE] header, is thrown away without a check. ID,
     * GROUPID and REVISION must be present and numeric, or Long.parseLong throws. The reader is
     * closed in finally even when parsing fails.
     */
    public static ElementInfo readeElementInfo(File fileToOpen) throws IOException {
        BufferedReader reader = null;
        Map<String, String> base_props;
        ElementInfo info = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(new FileInputStream(fileToOpen), Charset.forName("ISO-8859-1"));
            reader = new BufferedReader(inputReader);
            reader.readLine();
            base_props = readPropertyMap(reader);
            HashMap<String, String> extProps = new HashMap<String, String>(readPropertyMap(reader));
            info = new ElementInfo(base_props.get("SCENARIO"), Long.parseLong(base_props.get("ID")), base_props.get("TYPENAME"), Long.parseLong(base_props.get("GROUPID")),
                    base_props.get("NAME"), base_props.get("DESCRIPTION"), extProps, base_props.get("SIMPLECLASSNAME"), base_props.get("FULLCLASSNAME"));
            if (base_props.containsKey("SUBTYPE")) {
                info.setSubType(base_props.get("SUBTYPE"));
            }
            if (base_props.containsKey("VERSION")) {
                info.setFormatVersion(Long.parseLong(base_props.get("VERSION")));
            }
            info.setRevisionNumber(Long.parseLong(base_props.get("REVISION")));
            if (base_props.containsKey("VERSIONING")) {
                // valueOf throws IllegalArgumentException when the stored text is not a
                // RepositoryState constant name.
                info.setVersioningState(RepositoryStatus.RepositoryState.valueOf(base_props.get("VERSIONING")));
            } else {
                info.setVersioningState(RepositoryStatus.RepositoryState.UNVERSIONED);
            }
        } finally {
            if (reader != null) {
                // close properties file
                reader.close();
            }

        }
        return info;
    }
}
