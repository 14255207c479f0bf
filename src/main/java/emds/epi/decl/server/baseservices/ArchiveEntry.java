/*
 * Value holder for one entry of a jar or zip archive: a reference to the owning archive, a class
 * name and a usage string, of which only the usage can change after construction.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

/** 
 * contains the entries of a jar file or zip.
 *
 */
public class ArchiveEntry {

	/**
	 * The Constant USAGE_JAVA_CLASS.<br>
	 */
	public static final String USAGE_JAVA_CLASS = "Java-Class";

	/**
	 * The Constant USAGE_RESOURCE_CLASS.<br>
	 */
	public static final String USAGE_RESOURCE_CLASS = "Resource";

	/**
	 * The Constant USAGE_JAR_IN_JAR.<br>
	 */
	public static final String USAGE_JAR_IN_JAR = "Jar-In-Jar";


	/**
	 * May be null; the function loader then leaves the jar file of the functions it finds unset.
	 */
	private Reference<JarFile> owner;
	/**
	 * Passed as is to ClassLoader.loadClass when functions are scanned.
	 */
	private String className;
	private String usage;

	public ArchiveEntry(Reference<JarFile> owner, String className, String usage) {
		super();
		this.owner = owner;
		this.className = className;
		this.usage = usage;

	}

	public Reference<JarFile> getOwner() {
		return owner;
	}

	public String getClassName() {
		return className;
	}

	public String getUsage() {
		return usage;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}

}
