/*
 * Holds the namespace and local name of an orchestra operation as method-level binding data; it
 * can be built from two strings or from a QName.
 */
package emds.util.wsdl;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

import javax.xml.namespace.QName;

public class OrchestraMethodBinding  implements MethodBindingSpecific
{
	private String namespace;

	private String name;
	
	public OrchestraMethodBinding(String namespace, String name)
	{

		this.namespace = namespace;
		this.name = name;
	}

	public OrchestraMethodBinding(QName name)
	{
		this.namespace = name.getNamespaceURI();
		this.name = name.getLocalPart();
	}
	
	
	/**
	 * Contributes no references.
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) { }
	


	/**
	 * @return the namespace
	 */
	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * @param namespace the namespace to set
	 */
	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public MethodBindingSpecific updateMethodBindingSpecific(MethodBindingSpecific update)
	{
		// An update of another kind replaces this object: the argument is returned and this
		// instance stays unchanged.
		if (!(update instanceof OrchestraMethodBinding)) return update;
		OrchestraMethodBinding orcUpdate = (OrchestraMethodBinding) update;
		// Otherwise both fields are copied in place and this same instance is returned, so
		// anything that already holds it sees the new name.
		this.name = orcUpdate.name;
		this.namespace = orcUpdate.namespace;
		return this;
	}

}
