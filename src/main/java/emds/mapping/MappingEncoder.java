package emds.mapping;

import emds.mapping.expr.Expression;
import emds.mapping.expr.InternalPathExpression;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.Encoder;
import emds.mapping.type.MappingTypeEncoder;
import emds.mapping.type.RootElementDef;
import emds.ngraph.model.decl.NodeInterface;
import emds.util.XMLEncoder;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Controls the XML based serialization of a mapping.
 */
public class MappingEncoder extends XMLEncoder {
	/**
	 * All mapping specific classes will be registered using this namespace
	 */
	protected static final String emdsNamespace = "http://www.emds-ag.de/namespace/";

	/**
	 * Last id handed out; ids are unique only within one encoder.
	 */
	private int maxExprId=0;
	/**
	 * Keeps track of written {@link NodeInterface} instances,
	 * so they will only be written once per mapping.
	 * The corresponding value is the unique id of the node, used for linking expressions together.
	 */
	private Map<NodeInterface, String> written;

	public MappingEncoder(XMLStreamWriter writer, BasicNamespaceContext namespaces) throws XMLStreamException {
		super(writer, namespaces);
		rootNamespaceContext.put("emds", emdsNamespace);
		writer.setPrefix("emds", emdsNamespace);
		written = new HashMap<NodeInterface, String>();
	}

	/**
	 * Writes a complete type definition according to RootElementDef
	 * @param tagname Element or Stream
	 * @param rootElementDef to encode
	 * @throws XMLStreamException
	 */
	public void writeTypeDef(String tagname, RootElementDef rootElementDef) throws XMLStreamException {
		Encoder encoder = new MappingTypeEncoder(writer, tagname);
		encoder.encode(rootElementDef);
	}

	/**
	 * Writes a reference to a previously written expression.
	 * @param expr to convert into reference
	 * @throws XMLStreamException 
	 */
	public void writeArgRef(Expression expr) throws XMLStreamException {
		// A null expression writes nothing, leaving the enclosing element without a source.
		if (expr == null) {
			return;
		}
		String sourceExprId = written.get(expr);
		if (expr instanceof InternalPathExpression) {
			InternalPathExpression pathExpr = (InternalPathExpression)expr;
			// Local path expressions, and those never given an id, are written inline as
			// sourceAttr plus any filter instead of as a sourceExpr reference.
			if (pathExpr.isLocal() || (sourceExprId == null)) {
				String sourceAttr = pathExpr.getAttributeDef().getId();
				writeAttribute("sourceAttr", sourceAttr);
				if (pathExpr.hasFilter()) {
					pathExpr.serializeFilter(this);
				}
				return;
			}
		}
		writeAttribute("sourceExpr", sourceExprId);
	}

	/**
	 * Start a new entry (Expression or Invocation)
	 * @param tag XML tag to use
	 * @param expr representation
	 * @return false if the entry has already been written, true otherwise
	 * @throws XMLStreamException 
	 */
	public boolean startExpression(String tag, NodeInterface expr) throws XMLStreamException {
		// Each node is written once. On later calls nothing is written and callers skip their
		// body.
		if (written.containsKey(expr)) {
			return false;
		}
		startElement(tag);
		// Pre-increment makes the first id "e1", the second "e2".
		String newId = MessageFormat.format("e{0,number,integer}", ++maxExprId);
		written.put(expr, newId);
		writeAttribute("id", newId);
		return true;
	}

	/**
	 * Writes the layout information for node and ControlTree (NodeMapping) representation
	 * @param expr representing the location information
	 * @param loc information of treeMapping and nodeMapping view
	 * @throws XMLStreamException 
	 */
	public void writePosition(NodeInterface expr, LocationInfo loc) throws XMLStreamException {
		String id = written.get(expr);
		// Nodes never started through startExpression get no loc element.
		if (id == null) {
			return;
		}
		startElement("loc");
		writeAttribute("id", id);
		writeAttribute("xpos", loc.treeMappingX);
		writeAttribute("ypos", loc.treeMappingY);
		writeAttribute("xloc", loc.nodeMappingX);
		writeAttribute("yloc", loc.nodeMappingY);
		endElement();
	}
}
