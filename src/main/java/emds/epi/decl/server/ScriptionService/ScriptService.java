package emds.epi.decl.server.ScriptionService;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

/**
 * Compiles and runs scripts, each registered under a QName.
 */
public interface ScriptService extends Service {
	public static final String NAME = "ScriptService";

	/**
	 * outParameters gives the types that executeScript places into the returned container.
	 */
	public void registerScript(ScenarioElement scenElem, QName script, ScriptConfiguration scriptConf, Class<?>[] outParameters ) throws EpiBaseException;
	
	/**
	 * After removal, the QName can no longer be executed until it is registered again.
	 */
	public void removeScript( QName script );
	
	/**
	 * Zum Ausführen eines Scripts
	 * @param script
	 * @param context
	 * @return Container gefüllt mit den in outParameters definierten Daten
	 * @throws EpiBaseException
	 */
	public VariableContainer executeScript( QName script, VariableContainer context ) throws EpiBaseException;
}
