package emds.epi.decl.server.ScriptionService;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceManager;
import emds.epi.decl.modell.ReferenceTranslator;
import emds.util.type.Parameter;

import java.io.Serializable;
import java.util.List;

/**
 * Script settings for a scenario element. Reference handling is passed on to the extension
 * configuration.
 */
public class ScriptConfiguration implements ReferenceManager {
	// Script Code
	private String						script;
	private String						language;
	private String						imports;
	// Parameterliste
	private List<Parameter>				scriptParameters;
	private Reference<JarFile>			jarReference;
	
	/**
	 * Can hold any Serializable. It joins reference handling only if it also implements
	 * ReferenceManager.
	 */
	private Serializable				extConfiguration;
	private boolean						optimizeForMassData;
	private String						description;
	
	/**
	 * @return the script
	 */
	public String getScript() {
		return script;
	}
	/**
	 * @param script the script to set
	 */
	public void setScript(final String script) {
		this.script = script;
	}
	/**
	 * @return the optimizeForMassData
	 */
	public boolean isOptimizeForMassData() {
		return optimizeForMassData;
	}
	/**
	 * @param optimizeForMassData the optimizeForMassData to set
	 */
	public void setOptimizeForMassData(final boolean optimizeForMassData) {
		this.optimizeForMassData = optimizeForMassData;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(final String description) {
		this.description = description;
	}
	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(final String language) {
		this.language = language;
	}
	/**
	 * @return the scriptParameters
	 */
	public List<Parameter> getScriptParameters() {
		return scriptParameters;
	}
	/**
	 * @param scriptParameters the scriptParameters to set
	 */
	public void setScriptParameters(final List<Parameter> scriptParameters) {
		this.scriptParameters = scriptParameters;
	}
	/**
	 * @return the jarReference
	 */
	public Reference<JarFile> getJarReference() {
		return this.jarReference;
	}
	/**
	 * @param jarReference the jarReference to set
	 */
	public void setJarReference(final Reference<JarFile> jarReference) {
		this.jarReference = jarReference;
	}
	/**
	 * @return the imports
	 */
	public String getImports() {
		return imports;
	}
	/**
	 * @param imports the imports to set
	 */
	public void setImports(final String imports) {
		this.imports = imports;
	}
	/**
	 * @return the extConfiguration
	 */
	public Serializable getExtConfiguration() {
		return extConfiguration;
	}
	/**
	 * @param extConfiguration the extConfiguration to set
	 */
	public void setExtConfiguration(final Serializable extConfiguration) {
		this.extConfiguration = extConfiguration;
	}
	
	@Override
	public void getReferenceElements(final ProcessScenarioReader scenario, final List<Reference<?>> referenceList) {
		// Only an extension that is itself a ReferenceManager is asked. Any other value adds
		// nothing to referenceList.
		if( extConfiguration instanceof ReferenceManager ) {
			((ReferenceManager)extConfiguration).getReferenceElements( scenario, referenceList );
		}
	}
	
	@Override
	public void updateReferences( final ProcessScenarioReader scenario, final ReferenceTranslator translator ) throws EpiBaseException {
		// Without a ReferenceManager extension, translation does nothing.
		if( extConfiguration instanceof ReferenceManager ) {
			((ReferenceManager)extConfiguration).updateReferences( scenario, translator );
		}
	}	
}
