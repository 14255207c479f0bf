package emds.util.wsdl;

import emds.epi.decl.modell.ServiceExchangePattern;

import javax.xml.namespace.QName;

/**
 * A helper class for a wsdl operation.
 */
public class WSDLOperation {

	/**
	 * Plain local name, unlike the qualified message names below.
	 */
	private String name;
	private QName input;
	/**
	 * Null when the operation has no reply; compare with mep.
	 */
	private QName output;
	private ServiceExchangePattern mep;

	/**
	 * Create a new wsdl operation.
	 * 
	 * @param name
	 *            Name of the operation
	 * 
	 * @param input
	 *            Full qualified name of the input message
	 * 
	 * @param output
	 *            Full qualified name of the output message if an synchronous
	 *            interaction.
	 * 
	 * @param mep
	 *            Message Exchange pattern
	 */
	public WSDLOperation(String name, QName input, QName output,
			ServiceExchangePattern mep) {
		this.name = name;
		this.input = input;
		this.output = output;
		this.mep = mep;
	}

	public String getName() {
		return name;
	}

	public QName getInput() {
		return input;
	}

	public QName getOutput() {
		return output;
	}

	public ServiceExchangePattern getMep() {
		return mep;
	}
}
