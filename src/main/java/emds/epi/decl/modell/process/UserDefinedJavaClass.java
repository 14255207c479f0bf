/*
 * A Java configuration that names a main class and a reference to a jar file, and sets the
 * inherited handler class to a fixed task class name when it is built.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

public class UserDefinedJavaClass extends JavaConfiguration {
	Reference<JarFile> refJarFile;
	String mainClass;
	public UserDefinedJavaClass(String name) {
		super(name);
		// This runs after super(name), so it replaces any value the parent constructor stored in
		// handlerClass.
		handlerClass="emds.epi.impl.processengine.execute.UserDefinedJavaTaks";
	}
	public Reference<JarFile> getRefJarFile() {
		return refJarFile;
	}
	public void setRefJarFile(Reference<JarFile> refJarFile) {
		this.refJarFile = refJarFile;
	}
	public String getMainClass() {
		return mainClass;
	}
	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}
	
}
