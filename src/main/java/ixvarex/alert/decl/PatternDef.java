/*
 * Holds the text pattern of an alert expression whose value type is always a string, along with
 * the sub-expressions taken from it. The XML initialize method reads the pattern from the
 * "pattern" attribute or from the element text. Serialize writes it back in the same two forms, so
 * the two methods round-trip. The toString method gives a quoted, escaped form.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Definition of a string pattern to insert values of expression in the resulting string
 */
public class PatternDef implements ExpressionDef {
	private String pattern;
	private List<ExpressionDef> subExpressions;

	public PatternDef() {
		super();
		// Starting with an empty list keeps getSubExpressions from returning null, but the pattern
		// stays null until an initialize method or the string constructor sets it, and serialize
		// and toString read it.
		this.subExpressions = new ArrayList<ExpressionDef>(0);
	}
	
	public PatternDef(String pattern) {
		this();
		this.pattern = pattern;
	}

	/**
	 * Sets the pattern string and distributed expressions of this string pattern
	 * 
	 * @param pattern
	 * @param expressions
	 * @throws SyntaxException
	 */
	public void initialize(String pattern, List<ExpressionDef> expressions) throws SyntaxException {
		this.pattern = pattern;
		// The list is stored as given, not parsed from the pattern, so the caller keeps the two
		// consistent.
		this.subExpressions = expressions;
	}
	
	/**
	 * Returns the array of SubExpressions used within the pattern.
	 * 
	 * @return
	 */
	public List<ExpressionDef> getSubExpressions() {
		return subExpressions;
	}
	
	@Override
	public void initialize(AlertRepository repository, RuleDef currentRule, Element exprNode) throws EpiBaseException, DOMException {
		pattern = exprNode.getAttribute("pattern");
		// A DOM element returns an empty string for a missing attribute, so a missing or empty
		// attribute falls back to the element text, which is where serialize puts patterns holding
		// control characters.
		if (pattern.isEmpty()) {
			pattern = exprNode.getTextContent();
		}
		subExpressions = ExpressionParser.parsePatternDef(pattern);
	}

	@Override
	public void serialize(RuleDef rule, XMLEncoder encoder) throws XMLStreamException {
		// XML normalizes whitespace in attribute values, so a pattern with any ISO control
		// character, such as a tab, is written as text content behind an empty attribute.
		boolean writeAttr = true;
		int len = pattern.length();
		for(int index=0; index<len; index++) {
			char ch = pattern.charAt(index);
			if (Character.isISOControl(ch)) {
				writeAttr=false;
				break;
			}
		}
		if (!writeAttr) {
			encoder.writeAttribute("pattern", "");
			encoder.writeTextContent(pattern);
		} else {
			encoder.writeAttribute("pattern", pattern);
		}
	}
	
	/**
	 * Returns the pattern string
	 * 
	 * @return
	 */
	public String getPattern() {
		return pattern;
	}
	
	@Override
	public String toString() {
		char delimiter = '"';
		StringBuilder buffer = new StringBuilder(60);
		buffer.append(delimiter);
		int len = pattern.length();
		for(int index=0; index<len; index++) {
			char ch = pattern.charAt(index);
			// A pattern holding a, tab, b gives the seven characters "a\tb", quotes included.
			switch(ch) {
			case '\\':
				buffer.append("\\\\");
				break;
			case '\r':
				buffer.append("\\r");
				break;
			case '\n':
				buffer.append("\\n");
				break;
			case '\t':
				buffer.append("\\t");
				break;
			default:
				buffer.append(ch);
				break;
			}
		}
		buffer.append(delimiter);
		return buffer.toString();
	}
	
	@Override
	public SimpleType getValueType() {
		return SimpleTypes.STRING;
	}

	@Override
	public void getReferenceVariables(Set<VariableReference> set) {
	}

	@Override
	public boolean references(Variable var) {
		return false;
	}

}
