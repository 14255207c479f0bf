/*
 * Represents one action invocation in a rule: an actor ident, a call constraint and named argument
 * expressions. initialize reads these from an execute element and builds each argument through the
 * repository service. serialize writes them back as attributes and argument children inside an
 * element that the caller has opened and closes.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.ActionCallConstraint;

public class ActionCallDef {
	
	private String actorIdent;
	private ActionCallConstraint constraint;
	/**
	 * One expression per parameter name; setting the same name again replaces the old one, and
	 * HashMap gives no fixed order when serializing.
	 */
	private Map<String,ExpressionDef> arguments;
	
	public ActionCallDef() {
		this.arguments = new HashMap<>();
	}
	
	public ActionCallDef( String actorName ) {
		this();
		actorIdent = actorName;
	}
	
	public void initialize( RuleDef currentRule, Element callNode )
		throws EpiBaseException,
			   DOMException,
			   NumberFormatException
	{
		// A missing action attribute yields an empty string rather than null.
		actorIdent = callNode.getAttribute("action");
		String constr = callNode.getAttribute("constraint");
		// A missing or empty constraint means NO_CONSTRAINT; any other text must match a constant
		// name exactly, or Enum.valueOf throws IllegalArgumentException.
		if( constr.isEmpty() ) {
			constraint = ActionCallConstraint.NO_CONSTRAINT;
		} else {
			constraint = Enum.valueOf( ActionCallConstraint.class, constr );
		}
		
		for( Element argNode = XMLHelper.getFirstChildElement( callNode, "argument" );
			 argNode != null;
			 argNode = XMLHelper.getNextSiblingElement(argNode, "argument") ) {

			String parName = argNode.getAttribute( "parName" );
			// The service is looked up for each argument, and buildExpression receives the
			// enclosing rule along with the argument element.
			AlertRepositoryService repository =
				ServiceRegistry.getServiceInstance(
					"AlertRepositoryService",
					AlertRepositoryService.class);
			ExpressionDef exprDef = repository.buildExpression( currentRule, argNode );
		
			setArgument( parName, exprDef );
		}
	}
	
	public void serialize( RuleDef ruleDef, XMLEncoder encoder ) throws XMLStreamException {
		
		encoder.writeAttribute("action", actorIdent);
		// Both null and NO_CONSTRAINT are omitted and read back as NO_CONSTRAINT, so a null
		// constraint becomes NO_CONSTRAINT after a round trip.
		if( constraint != null && constraint != ActionCallConstraint.NO_CONSTRAINT ) {
			encoder.writeAttribute("constraint", constraint.name() );
		}
		
		for( Map.Entry<String,ExpressionDef> entry : arguments.entrySet() ) {
			String parName = entry.getKey();
			encoder.startElement("argument");
			encoder.writeAttribute("parName", parName);
			ExpressionDef exprDef = entry.getValue();
			exprDef.serialize(ruleDef, encoder);
			encoder.endElement();
		}
	}
	
	public void setActorIdent( String actorIdent ) {
		this.actorIdent = actorIdent;
	}
	
	public String getActorIdent() {
		return actorIdent;
	}
	
	public ActionCallConstraint getConstraint() {
		return constraint;
	}

	public void setConstraint(ActionCallConstraint constraint) {
		this.constraint = constraint;
	}

	public void setArgument( String parameterName, ExpressionDef argument ) {
		arguments.put( parameterName, argument );
	}
	
	public ExpressionDef getArgument( String parameterName ) {
		return arguments.get( parameterName );
	}
	
	public Map<String,ExpressionDef> getArguments() {
		// Returns the live map, so edits change this call's arguments.
		return arguments;
	}
	
}
