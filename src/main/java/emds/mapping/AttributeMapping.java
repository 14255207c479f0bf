/*
 * Maps one evaluated source expression onto a target attribute or a simple target element while
 * the output message is built. An XML attribute target requires a value, and an element target
 * falls back to its default value. With xsi support enabled and a schema type name present, the
 * element is written with an explicit xsi:type attribute.
 */
package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.Expression;
import emds.mapping.expr.MappingContext;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;

import java.util.logging.Level;

import javax.xml.namespace.QName;

/** Attribut- Mapping-Knotenmodell. */

public class AttributeMapping extends ValueMapping {
	AttributeMapping(Expression source, AttributeDef target) {
		super(source, target);
	}

	@Override
	public AttributeMapping makeClone() {
		return new AttributeMapping(source, (AttributeDef) getTarget());
	}

@Override
public void perform(StructuredContent sourceNode, MessageConstructor constructor, MappingContext context) throws Exception {
	// A context frame is opened for the evaluation; the finally block releases it on the early
	// return and on thrown exceptions.
	context.createFrame();
	Object sourceValue = source.evalToValue(sourceNode, context);
	try {
	// A null value for an optional target writes nothing at all.
	if ((sourceValue == null) && target.isOptional()) {
		return;
	}
	AttributeDef target = (AttributeDef) this.getTarget();
	QName targetName = target.getName();
	if (target instanceof XMLAttributeDef) {
		//wenn quelle null ist erzeuge Fehler!!
		logger.log(Level.FINE, "assign \"{0}\" to {1}", new Object[]{sourceValue, targetName});
		// A required XML attribute without a value aborts the mapping with ConfigurationException.
		if (sourceValue == null) {
			throw new ConfigurationException(" no value for required attribute " + targetName + " found");
		}
		String namespace = targetName.getNamespaceURI();
		// An empty or absent namespace writes the attribute by local name only, so no prefix is
		// emitted.
		if ((namespace == null) || (namespace.length() == 0)) {
			constructor.setAttribute(targetName.getLocalPart(), sourceValue);
		} else {
			constructor.setAttribute(targetName, sourceValue);
		}
	} else { // target is element (it can be leaf or intermediate element!)
		// For an element, a null value is replaced by the target's default value before writing.
		if (sourceValue == null) {
			sourceValue = getDefaultTargetValue();
		}
		logger.log(Level.FINE, "assign \"{0}\" to {1}", new Object[]{sourceValue, targetName});
		// The element is opened by hand, so the xsi:type attribute goes into the start tag before
		// any content is added.
		if (context.isXsiSupport() && ((XMLElementDef) target).getSchemaTypeName() != null) {
			// xsi:type must be inserted in the start tag!
			constructor.createElement(targetName, null);
			constructor.setAttribute(context.getXsiTypeAttributeName(), context.getPrefixedName(((XMLElementDef) target).getSchemaTypeName()));
			constructor.addContent(sourceValue);
			constructor.closeElement();
		} else {
			constructor.addSimpleElement(targetName, sourceValue);
		}			
	}
	} finally {
	context.releaseFrame();
	}
}
}
