/*
 * An activity whose only property is a string input parameter TA_IDENTIFIER with a localized
 * description, and which reports that it cannot handle a global transaction.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class TransactionUndo extends Activity {

	public TransactionUndo(int id, String displayText) {
		super(id, displayText);
	}
	
	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		// A new list is built on each call, so callers can change it; the scenario argument is not
		// read.
		List<Parameter> properties= new ArrayList<Parameter>();
		properties.add(new Parameter("TA_IDENTIFIER", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, true,
				LocalizedStringRepository.get("description.unique_identifier_that_represents_one_single_transaction")));
		return properties;
	}
	@Override
	public boolean canHandleGlobalTransaction() {
		return false;
	}

}
