/*
 * Builds working-copy file names from a reference's type name and numeric ID. The element file is
 * named TypeName_ID, its metadata file adds .prop, and its deletion record adds .del.local.
 * createReferenceFromFile turns a bare name back into a reference.
 */
package ixvarex.versioning.impl;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VersionFileUtil {

	/**
	 * Gives the same name as getFileNameForReferenceProp, taken from the info's reference.
	 */
	public static String getFileNameForEntryProp(ScenarioElementInfo info) {
            StringBuilder builder = new StringBuilder(30);
            Reference<?> ref = info.getReference();
            builder.append(ref.getTypeName());
            builder.append('_');
            builder.append(ref.getID());
            builder.append(".prop");
            return builder.toString();
	}

	/**
	 * Returns each input file followed by its name.prop sibling when that sibling exists, keeping
	 * the input order.
	 */
	public static List<File> extendFilesByProperties(List<File> fileList) {
		List<File> result = new ArrayList<File>();
		for (File file : fileList) {
			result.add(file);
			File prop = new File(file.getParent(), file.getName() + ".prop");
			if (prop.exists()) {
				result.add(prop);
			}
		}
		return result;
	}

    public static File getFileForReference(File workingCopy, Reference ref) {
        return new File(workingCopy, getFileNameForReference(ref));
    }

    public static File getFileForPropReference(File workingCopy, Reference ref) {
        return new File(workingCopy, getFileNameForReferenceProp(ref));
    }

    public static String getFileNameForReference(Reference ref) {
        StringBuilder builder = new StringBuilder(30);
        builder.append(ref.getTypeName());
        builder.append('_');
        builder.append(ref.getID());
        return builder.toString();
    }
    public static String getFileNameForReferenceProp(Reference ref) {
        StringBuilder builder = new StringBuilder(30);
        builder.append(ref.getTypeName());
        builder.append('_');
        builder.append(ref.getID());
        builder.append(".prop");
        return builder.toString();
    }

    public static String getFileNameForDelEntryProp(ScenarioElementInfo info) {
            StringBuilder builder = new StringBuilder(30);
            Reference<?> ref = info.getReference();
            builder.append(ref.getTypeName());
            builder.append('_');
            builder.append(ref.getID());
            builder.append(".del.local");
            return builder.toString();
	}


    /**
     * Splits the name at the first underscore, so Form_42 gives type Form and ID 42. A name
     * without an underscore, or with a suffix after the ID such as .prop, makes substring or
     * Long.parseLong throw.
     */
    public static Reference createReferenceFromFile(String scenarioID, File file){
        String fileName = file.getName();
        int idx = fileName.indexOf('_');
        return new Reference(scenarioID, fileName.substring(0, idx), Long.parseLong(fileName.substring(idx + 1)));
    }


}
