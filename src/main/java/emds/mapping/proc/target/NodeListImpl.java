/*
 * Child list of a typed element, kept as one TypedNodeSequence per child element definition of the
 * owner's XMLElementDef, in definition order, so document order is the sequences placed end to
 * end. Index-based calls (item, insert, remove, indexOf) walk the sequences and sum their lengths
 * to map a list index to a sequence-local one. Appends go into the last non-empty sequence or into
 * an empty one after it, which keeps content in definition order. Text and CDATA are stored inside
 * whichever sequence was used last.
 */
package emds.mapping.proc.target;

import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeListImpl implements NodeListInterface
{
	private List<TypedNodeSequence> nodeSequences;
	private XMLElementDef ownerDef;

	/**
	 * Non-element child definitions get no sequence, so there can be fewer sequences than
	 * getChildDefCount, which serves only as the initial capacity.
	 */
	public NodeListImpl(TypedElementNode owner)
	{
		ownerDef = owner.getDef();
		nodeSequences = new ArrayList<TypedNodeSequence>(ownerDef.getChildDefCount());
		TypedNodeSequence childSequence;
		for (BaseContentDef childDef : ownerDef.getChildDefs())
		{
			if (childDef instanceof XMLElementDef)
			{
				childSequence = new TypedNodeSequence(owner, (XMLElementDef) childDef);
				nodeSequences.add(childSequence);
			}
		}
	}

	/**
	 * Sequences are paired by position, so the source must be built from the same definition, with
	 * at least as many sequences as this list.
	 */
	public void copyFrom(NodeListImpl source)
	{
		int sidx = 0;
		TypedNodeSequence sourceSeq;
		for (TypedNodeSequence sequence : nodeSequences)
		{
			sourceSeq = source.nodeSequences.get(sidx++);
			sequence.copyFrom(sourceSeq);
		}
	}

	/**
	 * Example with sequence lengths 2, 0 and 3: index 3 passes the first sequence (current becomes
	 * 2) and the empty one (still 2), then returns item 1 of the third. An index past the total
	 * length returns null.
	 */
	@Override
	public TypedXmlNode item(int index)
	{
		int current = 0;
		int slen;
		for (TypedNodeSequence sequence : nodeSequences)
		{
			slen = sequence.getLength();
			if (index < current + slen)
			{
				return sequence.item(index - current);
			}
			current += slen;
		}
		return null;
	}

	@Override
	public int getLength()
	{
		int length = 0;
		for (TypedNodeSequence sequence : nodeSequences)
		{
			length += sequence.getLength();
		}
		return length;
	}

	/**
	 * Unlike appendTypedElement, this takes the first sequence whose type matches, whatever the
	 * later sequences hold, so the element goes into its own definition slot.
	 */
	@Override
	public TypedElementNode insertTypedElement(String namespace, String localName) throws DOMException
	{
		for (TypedNodeSequence sequence : nodeSequences)
		{
			if (sequence.hasType(namespace, localName))
			{
				TypedElementNode newChild = sequence.addNewElement();
				return newChild;
			}
		}
		throw new DOMException(DOMException.VALIDATION_ERR, "unknown element " + localName);
	}

	/**
	 * Scans backwards from the last sequence and stops at the first non-empty one, so only that
	 * sequence and the empty ones after it are candidates. Example with sequences A, B and C where
	 * A and C hold nodes: the scan stops at C, so appending an A element fails because it would
	 * follow C content. If only A holds nodes, a B element goes into B.
	 */
	@Override
	public TypedElementNode appendTypedElement(String namespace, String localName) throws DOMException
	{
	    TypedNodeSequence typedSequence = null;
		int index;
		for(index = nodeSequences.size(); index > 0 ; index--)
		{
		   TypedNodeSequence sequence = nodeSequences.get(index-1);
		   if (sequence.hasType(namespace, localName))
		   {
			   typedSequence = sequence;
		   }
		   if (sequence.getLength() > 0)
		   {
			   break;
           }
		}
				
		if (typedSequence == null)
		{
			// collect diagnostic details for the error message
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("\nnamespace: [ "+(namespace!=null ? namespace : "<null>")+ "]");
			errorMessage.append("\nlocalname: [ "+(localName!=null ? localName : "<null>")+ "]");
			errorMessage.append("\nnodeSequence.size(): [ "+nodeSequences.size()+ "]");
			// index is where the backward scan stopped, or 0 if it passed every sequence.
			errorMessage.append("\nindex: [ "+index+ "]");

			throw new DOMException(DOMException.VALIDATION_ERR, "In parent " + ownerDef.getDisplayName() + ", it is not allowed to add element " + localName + "\n"+errorMessage.toString());
		}

		return typedSequence.addNewElement();
	}

	/**
	 * An element is placed by the same backward scan as appendTypedElement, and any other node
	 * goes to the last non-empty sequence.
	 */
	@Override
	public void append(Node node) throws DOMException
	{
		int nodeType = node.getNodeType();
		TypedNodeSequence typeSequence = null;
		if (nodeType == Node.ELEMENT_NODE)
		{
			String localName = node.getLocalName();
			String namespace = node.getNamespaceURI();
			int index;
			for (index = nodeSequences.size(); index > 0; index--)
			{
				TypedNodeSequence sequence = nodeSequences.get(index - 1);
				if (sequence.hasType(namespace, localName))
				{
					typeSequence = sequence;
				}
				if (sequence.getLength() > 0)
				{
					break;
				}
			}
		}
		else
		{
			typeSequence = getLastSequence();
		}

		if (typeSequence == null)
		{
			throw new DOMException(DOMException.VALIDATION_ERR, "cannot insert Node of type "+node.getNodeName()+" at end of child list");
		}

		typeSequence.add(node);
	}

	/**
	 * Returns the last non-empty sequence. When all are empty, the loop ends at index 1 and the
	 * first sequence is returned; with no sequences at all, the result is null.
	 */
	private TypedNodeSequence getLastSequence()
	{
		TypedNodeSequence typeSequence = null;
		int index;
		for (index = nodeSequences.size(); index > 0; index--)
		{
			typeSequence = nodeSequences.get(index - 1);
			if (typeSequence.getLength() > 0)
			{
				break;
			}
		}
		return typeSequence;
	}

	@Override
	public void appendText(String content)
	{
		TypedNodeSequence typeSequence = getLastSequence();
		typeSequence.appendTextNode(content);
	}

	@Override
	public void appendCData(String content)
	{
		TypedNodeSequence typeSequence = getLastSequence();
		typeSequence.appendCDataNode(content);
	}

	/**
	 * An index strictly inside a sequence's range inserts there. At a sequence's end, that
	 * sequence is offered the node through tryAdd first. Example with lengths 2 and 3: index 2 is
	 * offered to the first sequence; if it refuses, the node is inserted at position 0 of the
	 * second. When nothing takes the node, append places it.
	 */
	@Override
	public void insert(int index, Node toAdd) throws DOMException
	{
		int current = 0;
		int slen;
		for (TypedNodeSequence sequence : nodeSequences)
		{
			slen = sequence.getLength();
			if (index <= current + slen)
			{
				if (index != current + slen)
				{
					int sidx = index - current;
					sequence.insert(sidx, toAdd);
					return;
				}
				if (sequence.tryAdd(toAdd))
					return;
			}
			current += slen;
		}
		append(toAdd);
	}

	@Override
	public String getTextContent()
	{
		StringBuilder builder = new StringBuilder();
		for (TypedNodeSequence sequence : nodeSequences)
			sequence.addStringValue(builder);
		return builder.toString();
	}

	/**
	 * Empties every sequence and stores the text in the first one; null or empty content leaves
	 * the list empty.
	 */
	@Override
	public void setTextContent(String content)
	{
		for (TypedNodeSequence sequence : nodeSequences)
			sequence.clear();

		TypedNodeSequence first = nodeSequences.get(0);
		if (content != null && content.length() > 0)
			first.appendTextNode(content);
	}

	@Override
	public boolean remove(Node node)
	{
		for (TypedNodeSequence sequence : nodeSequences)
		{
			if (sequence.remove(node))
				return true;
		}
		return false;
	}

	/**
	 * Uses the same index mapping as item, and an out-of-range index returns null.
	 */
	@Override
	public Node remove(int index)
	{
		int currentPos = 0;
		int slen;
		for (TypedNodeSequence sequence : nodeSequences)
		{
			slen = sequence.getLength();
			if (index < currentPos + slen)
			{
				int sidx = index - currentPos;
				return sequence.remove(sidx);
			}
			currentPos += slen;
		}
		return null;
	}

	@Override
	public void clear()
	{
		for (TypedNodeSequence sequence : nodeSequences)
			sequence.clear();
	}

	/**
	 * A sequence-local position is offset by the lengths of all preceding sequences; the result is
	 * -1 when no sequence holds the node.
	 */
	@Override
	public int indexOf(Node node)
	{
		int index;
		int current = 0;
		int slen;
		for (TypedNodeSequence sequence : nodeSequences)
		{
			slen = sequence.getLength();
			index = sequence.indexOf(node);
			if (index >= 0)
				return current + index;
			current += slen;
		}
		return -1;
	}

	@Override
	public void collectChildElements(List<Element> result, String namespace, String localName)
	{
		for (TypedNodeSequence sequence : nodeSequences)
		{
			if (sequence.hasType(namespace, localName))
			{
				sequence.addElementsTo(result);
			}
		}
	}

	/**
	 * Iterates over a fresh list of the current nodes, so later changes to this list don't reach
	 * an iterator already returned.
	 */
	@Override
	public Iterator<Node> iterator()
	{
		ArrayList<Node> result = new ArrayList<Node>();
		for (TypedNodeSequence sequence : nodeSequences)
			sequence.addNodesTo(result);
		return result.iterator();
	}

	@Override
	public boolean contains(Node node)
	{
		for (TypedNodeSequence sequence : nodeSequences)
		{
			if (sequence.contains(node))
				return true;
		}
		return false;
	}

}
