package ixvarex.alert.decl.actions;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.decl.AlertRepository;
import ixvarex.alert.decl.Parameter;

/**
 * Definition of an action.<br/>
 * In addition to a set of default actions further actions can be added via Java code snippets.
 * Instances of this class represent definitions. The associated class to the definition is referenced with the attribute runtimeClass.<br/>
 */
public abstract class ActionDef {
	protected static Logger logger = Logger.getLogger("ixvarex.alert");
	
	private String ident;
	private String description;
	private List<Parameter> parameters = new ArrayList<Parameter>();
	
	@Override
	public String toString() {
		return this.getIdent();
	}
	
	/**
	 * Creates a definition through the public no-argument constructor of cls, sets its ident and
	 * adds the subclass's default parameters. Any failure, including a missing constructor, is
	 * wrapped in a TechnicalException that names the identifier.
	 */
	public static ActionDef createAction(Class<? extends ActionDef> cls, String identifier) throws EpiBaseException {
		ActionDef actionDef;
		try {
			actionDef = cls.newInstance();
			// The ident is set before the defaults are added, and setIdent accepts only the first
			// value, so this identifier is final.
			actionDef.setIdent(identifier);
			actionDef.initDefaultParameters();
		} catch (Exception e) {
			throw new TechnicalException("failed to create action def for " + identifier, e, false);
		}
		return actionDef;
	}
	
	public abstract void initDefaultParameters();
	
	/**
	 * Initializes the action definition from an alertdef xml.
	 * @param repository the repository
	 * @param actionNode the action xml
	 * @throws EpiBaseException an error occured
	 */
	public void initialize(AlertRepository repository, Element actionNode) throws EpiBaseException, DOMException {
		// set ident
		ident = actionNode.getAttribute("ident");
		
		// set description
		description = actionNode.getAttribute("description");
		
		// search for parameter nodes
		Element parNode = XMLHelper.getFirstChildElement(actionNode, "parameter");
		// A parameter whose name is already defined, for example by initDefaultParameters, keeps
		// its existing type and optional flag. Repeated names in the XML are ignored after the
		// first one.
		while (parNode != null) {
			// set variable name
			String parName = parNode.getAttribute("name");
			Parameter parameter = getParameter(parName);
			if (parameter == null) {
				String typename = parNode.getAttribute("type");
				// when no type information is available, give a try with the default type "string"
				SimpleType type = typename.isEmpty() ? SimpleTypes.STRING : SimpleType.lookup(typename);
				// Only the exact text "true" makes a parameter optional. A missing or differently
				// written attribute makes it required.
				boolean isOptional = "true".equals(parNode.getAttribute("optional"));
				addParameter(parName, type, isOptional);
			}
			parNode = XMLHelper.getNextSiblingElement(parNode, "parameter");
		}
		
		// search for configuration nodes
		Element configNode = XMLHelper.getFirstChildElement(actionNode, "configuration");
		while (configNode != null) {
			// get specific parameters
			String group = configNode.getAttribute("group");
			// A configuration without a group attribute is passed on under the group "default".
			if (group.isEmpty()) {
				group = "default";
			}
			// let the custom subclass handle the configuration
			loadConfiguration(group, configNode);
			configNode = XMLHelper.getNextSiblingElement(configNode, "configuration");
		}
		
	}
	
	/**
	 * Check whether this action definition is valid.
	 * @return true, when valid, otherwise false
	 */
	public boolean isValid() {
		// A definition must have at least one parameter to be valid. Subclasses build on this
		// rule.
		if (parameters.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Sub classes can override this method.
	 * @param group the configuration group
	 * @param configNode the xml node
	 * @throws EpiBaseException an error occured
	 */
	protected void loadConfiguration(String group, Element configNode) throws EpiBaseException, DOMException {
		
	}
	
	/**
	 * Write the xml representation of this object.
	 * @param encoder the encoder
	 * @throws XMLStreamException an error occured
	 */
	public final void serialize(XMLEncoder encoder) throws XMLStreamException {
		encoder.writeAttribute("ident", ident);
		if (description != null && !description.isEmpty()) {
			encoder.writeAttribute("description", description);
		}
		// Writes the class name from just after the first "decl.", e.g.
		// "ixvarex.alert.decl.actions.EmailSenderDef" becomes "actions.EmailSenderDef".
		String className = this.getClass().getName();
		int aidx = className.indexOf("decl.");
		String simpleName = className.substring(aidx + 5);
		encoder.writeAttribute("class", simpleName);
		// All attributes of the action element are written before this, because the child elements
		// follow here. Configuration comes before the parameters.
		serializeConfiguration(encoder);
		serializeParameters(encoder);
	}
	
	protected void serializeParameters(XMLEncoder encoder) throws XMLStreamException {
		if (!parameters.isEmpty()) {
			for (Parameter parameter : parameters) {
				encoder.startElement("parameter");
				encoder.writeAttribute("name", parameter.getName());
				encoder.writeAttribute("type", parameter.getType().getTypename());
				if (parameter.isOptional()) {
					encoder.writeAttribute("optional", "true");
				}
				encoder.endElement();
			}
		}
	}
	
	/**
	 * Hook for subclasses. The default writes no configuration element.
	 */
	protected void serializeConfiguration(XMLEncoder encoder) throws XMLStreamException {
		
	}
	
	protected void writeProperty(XMLEncoder encoder, String name, String value) throws XMLStreamException {
		encoder.startElement("property");
		encoder.writeAttribute("name", name);
		encoder.writeAttribute("value", value);
		encoder.endElement();
	}
	
	public String getIdent() {
		return ident;
	}
	
	/**
	 * Write-once: after the first non-null ident, later calls are ignored.
	 */
	public void setIdent(String newIdent) {
		// modification is not allowed
		if (ident != null) {
			return;
		}
		ident = newIdent;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public abstract String getRuntimeClass();
	
	
	/**
	 * Get the names of the defined parameters.
	 * @return list (could be empty list) of parameter names
	 */
	public List<String> getParameterNames() {
		List<String> parameterNames = new ArrayList<String>(parameters.size());
		for (Parameter par : parameters) {
			parameterNames.add(par.getName());
		}
		return parameterNames;
	}

	/**
	 * @return the parameters
	 */
	public List<Parameter> getParameters() {
		// Returns the backing list itself, so changes to it change this definition.
		return parameters;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<Parameter> parameters) {
		// The list is kept as given. addParameter and initialize later append to it, so it must be
		// mutable.
		this.parameters = parameters;
	}
	
	public void addParameter(String parName, SimpleType type, boolean isOptional) {
		Parameter parameter = new Parameter(parName, type, isOptional);
		parameters.add(parameter);
	}
	
	/**
	 * Linear search that returns the first match by name, or null. parName must not be null.
	 */
	public Parameter getParameter(String parName) {
		for (Parameter par : parameters) {
			if (parName.equals(par.getName())) {
				return par;
			}
		}
		return null;
	}
}
