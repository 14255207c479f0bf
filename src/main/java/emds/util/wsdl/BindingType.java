/*
 * Lists the binding kinds. Each kind carries a flag that tells whether a provider can be built for
 * it.
 */
package emds.util.wsdl;

public enum BindingType 
{
	SoapBinding(true), OrchestraService(true), NotSupportedBinding(true), JavaApiBinding(false);
	BindingType(boolean providerPossible) 	{	this.providerPossible = providerPossible; }
	boolean providerPossible;
	public boolean isProviderPossible() {	return providerPossible;}
	
}
