/*
 * A process activity that exposes a fixed pair of transaction parameters and stores a flag for
 * whether to raise an error when a transaction already exists. It reports that it cannot take part
 * in a global transaction.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class TransactionHandler extends Activity {
	private boolean throwErrorOnExistingTA;

	public TransactionHandler(int id, String displayText) {
		super(id, displayText);
	}
	
	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {

        // A new list is built on each call, and it depends on neither the scenario argument nor
        // any field: TA_IDENTIFIER as input, TA_STATE as output.
        final List<Parameter> properties = new ArrayList<>();
        properties.add(new Parameter("TA_IDENTIFIER", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, true,
                                     LocalizedStringRepository.get("description.unique_identifier_that_represents_one_single_transaction")));
        properties.add(new Parameter("TA_STATE", PropertyTypes.STRING, Parameter.UsagePattern.OUTPUT));
  
        return properties;
        }

	public boolean isThrowErrorOnExistingTA() {
		return throwErrorOnExistingTA;
	}

	public void setThrowErrorOnExistingTA(boolean throwErrorOnExistingTA) {
		this.throwErrorOnExistingTA = throwErrorOnExistingTA;
	}

	@Override
	public boolean canHandleGlobalTransaction() {
		return false;
	}
}
