/*
 * Navigates from the node selected by a context expression to its parent, optionally requiring
 * that parent to have a given name, and renders this step as a parent:: axis.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.jaxen.XPath;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class ParentNodeExpression extends AbstractNodeExpression {

	private AbstractNodeExpression contextExpression;
	private QName parentName;
	public ParentNodeExpression(AbstractNodeExpression context,
			QName parentName) {
		this.contextExpression = context;
		this.parentName = parentName;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ParentNodeExpression) {
			ParentNodeExpression other = (ParentNodeExpression)obj;
			// Names are compared null-safely, and the contexts are compared through
			// compareContext.
			return ((this.parentName == null ? other.parentName == null : this.parentName.equals(other.parentName)) &&
					compareContext(this.contextExpression, other.contextExpression));
		}
		return false;
	}

	@Override
	public String getShortString() {
		// A null name matches any parent and prints as a wildcard; the name Order gives "Order/".
		if (this.parentName == null) {
			return "*/";			
		}
		else {
			return parentName.getLocalPart() + '/';
		}
	}

	@Override
	public void serialize(StringBuilder output, boolean abbreviated) {
		serializeContext(contextExpression, output, abbreviated);
		output.append("parent::");
		if (this.parentName == null) {
			output.append('*');
		}
		else {
			output.append(parentName.getLocalPart());
		}
	}
	
	@Override
	public void serialize(MappingEncoder encoder) throws XMLStreamException {
		if (contextExpression != null) {
			contextExpression.serialize(encoder);
		}		
		encoder.writeTextContent("parent::");
		if (this.parentName == null) {
			encoder.writeTextContent("*");
		}
		encoder.writeName(this.parentName);
		encoder.writeTextContent("/");
	}


	public StructuredNode evalToNode(StructuredContent sourceContent, 
			MappingContext cleanup, XPath filterExpression)
		throws Exception {
		StructuredNode sourceNode = null;
		if (contextExpression != null) {
			// Without a context expression no node is selected, and evaluation fails with "parent
			// is null".
			sourceNode = this.contextExpression.evalToNode(sourceContent, cleanup, filterExpression);
		}
		if (sourceNode == null) {
			throw new Exception("parent is null");
		}
		StructuredNode parent = sourceNode.getParent();
		if (this.parentName != null) {
			// The parent's full QName, namespace included, must equal the required name.
			QName parentName = parent.getName();
			if (!parentName.equals(this.parentName)) {
				throw new Exception("invalid parent " + parentName);
			}
		}
		return parent;
	}

}
