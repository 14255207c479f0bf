/*
 * Base for mapping functions. It holds the parameter list, the result type, the nullability flag
 * and descriptive text (description, author, creation date), taken either from an
 * OrchestraFunction annotation or from explicit strings. Subclasses supply the method name, the
 * display name and evalToValue. From these the base builds the signature, toString, equality and
 * in-place argument casting. The base never assigns the parameters field, so a subclass must set
 * it before signatures, parameter access, casting or equals are used.
 */
package emds.mapping;

import emds.mapping.expr.MappingContext;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleType;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractFunction implements Function {

	/** Liste der Parameter. */
	protected List<Parameter> parameters;

	/** Rueckgabetyp. */
	protected SimpleType resultType;

	/**
	 * Kennzeichen, ob die Funktion ein NULL-Ergebnis liefern kann.
	 */
	protected boolean nullable;

	/**
	 * Beschreibung der Funktion.
	 */
	protected String description;
	
	/**
	 * Autor*innen Liste.
	 */
	protected String author;
	
	/**
	 * Erstellungsdatum der Funktion definierenden Datei.
	 */
	protected String credat;
	
	/**
	 * Standardkonstruktor.
	 * 
	 * @param annotation
	 *            Beschreibung, Autor*innen-Liste und Erstellungsdatum der
	 *            Benutzerfunktion.
	 */
	protected AbstractFunction(OrchestraFunction annotation) {
		// The annotation's three values are copied into the fields once; later changes go through
		// the setters.
		description = annotation.description();
		author = annotation.author();
		credat = annotation.date();
	}
	
	/**
	 * Standardkonstruktor.
	 * 
	 * @param description
	 *            Beschreibung der Funktion.
	 * @param author
	 *            Autor*innen-Liste.
	 * @param credat
	 *            Erstellungsdatum.
	 */
	protected AbstractFunction(String description, String author, String credat) {
		this.description = description;
		this.author = author;
		this.credat = credat;
	}

	public void serializeReference(MappingEncoder encoder) throws XMLStreamException {
		// A reference is written as the internal method name alone, with no parameter types.
		encoder.writeAttribute("methodName", getMethodName());
	}

	public String getReadableMethodName() {
		return getMethodName();
	}

	/**
	 * Liefert den voll qualifizierten internen Namen der Klasse.
	 * 
	 * @return Name.
	 */
	public abstract String getMethodName();

	/**
	 * Liefert den Anzeige-Namen der Klasse.
	 * 
	 * @return Name.
	 */
	@Override
	public abstract String getDisplayName();

	/**
	 * Liefert den Anzeige-Namen der Klasse, mit voll qualifizierten Namen bei
	 * Javafunktionen.
	 * 
	 * @return Vollstaendiger Name.
	 */
	public String getFullName() {
		// Defaults to the display name, so the signature uses the display name unless an override
		// qualifies it.
		return getDisplayName();
	}

	/**
	 * Use counting does nothing at this level; these three methods have empty bodies.
	 */
	public void setUseCount(int count) {
	}

	public void increaseUseCount() {
	}

	public void decreaseUseCount() {
	}

	public String getSignature() {
		StringBuilder builder = new StringBuilder(100);
		builder.append(getFullName());
		builder.append('(');

		// Each parameter's type text is appended with a trailing comma, and a parameter without a
		// value type prints '?'. For example, name "f" with one typed and one untyped parameter
		// gives "f(<type>,?,".
		for (Parameter par : parameters) {
			ArgumentType parType = par.getValueType();
			if (parType == null) {
				builder.append('?');
			} else {
				builder.append(parType);
			}
			builder.append(',');
		}
		// The last trailing comma is overwritten with ')', giving "f(<type>,?)". With no
		// parameters nothing was appended, so ')' is added to give "f()".
		if (parameters.size() > 0) {
			builder.setCharAt(builder.length() - 1, ')');
		} else {
			builder.append(')');
		}
		return builder.toString();
	}

	public abstract Object evalToValue(MappingContext context, Object[] actualValues) throws Exception;

	/**
	 * Joins the pieces as given, so ("C", "m", "a,b") yields "C.m(a,b)"; parameters is inserted as
	 * raw text.
	 */
	public static String buildSignature(String className, String methodName, String parameters) {
		StringBuilder builder = new StringBuilder(100);
		builder.append(className);
		builder.append('.');
		builder.append(methodName);
		builder.append('(');
		builder.append(parameters);
		builder.append(')');
		return builder.toString();
	}

	@Override
	public String toString() {
		return getSignature();
	}

	@Override
	public SimpleType getType() {
		return resultType;
	}

	public void setType(SimpleType returnType) {
		this.resultType = returnType;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean mayReturnNull) {
		this.nullable = mayReturnNull;
	}

	@Override
	public int getParameterCount() {
		return parameters.size();
	}

	@Override
	public int getPositionof(Parameter par) {
		return parameters.indexOf(par);
	}

	@Override
	public Parameter getParameter(int index) {
		// Only the upper bound is checked: an index past the end yields null, while a negative
		// index reaches List.get and throws IndexOutOfBoundsException.
		if (index >= parameters.size()) {
			return null;
		}
		return parameters.get(index);
	}

	@Override
	public List<Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Replaces each argument in place with its parameter's cast value, matched by position;
	 * arguments needs at least as many entries as there are parameters. On the first required
	 * parameter whose cast gives null it returns false at once, leaving earlier entries already
	 * cast and later ones unchanged.
	 */
	protected final boolean castArguments(Object[] arguments) {
		int index = 0;
		for (Parameter par : parameters) {
			Object arg = arguments[index];
			Object value = par.castValue(arg);
			if ((value == null) && par.isRequired()) {
				return false;
			}
			arguments[index] = value;
			index++;
		}
		return true;
	}

	/**
	 * Liefert die Beschreibung der Funktion.
	 * 
	 * @return Beschreibung.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Liefert den Autor der Funktion.
	 * 
	 * @return Autor.
	 */
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	/**
	 * Liefert das Erstellungsdatum der Funktion definierenden Datei.
	 * 
	 * @return Datum.
	 */
	public String getCreationDate() {
		return credat;
	}
	
	public void CreationDate(String credat) {
		this.credat = credat;
	}	

	public boolean isReplaceableBy(AbstractFunction other) {
		throw new UnsupportedOperationException("not yet implemented");
	}

	@Override
	public int hashCode() {
		// Based on the internal method name only, while equals compares full name and parameter
		// types.
		return getMethodName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The runtime classes must match exactly, so a subclass instance is never equal to an
		// instance of its parent class.
		if (obj.getClass() != getClass()) {
			return false;
		}
		String fullname = getFullName();
		AbstractFunction other = (AbstractFunction) obj;
		if (!(fullname.equals(other.getFullName()))) {
			return false;
		}
		List<Parameter> others = other.getParameters();
		if (parameters.size() != others.size()) {
			return false;
		}
		Iterator<Parameter> otherPars = others.iterator();
		for (Parameter par : parameters) {
			ArgumentType parType = par.getValueType();
			ArgumentType otherType = otherPars.next().getValueType();
			// Parameter types are compared by reference, position by position; a length mismatch
			// was already rejected above.
			if (parType != otherType) {
				return false;
			}
		}
		return true;
	}
}
