/*
 * Holds a literal value of a simple type inside an alert expression, optionally with a size unit
 * whose multiplier getValue applies. Values come from an XML node through initialize, where the
 * type attribute picks the type and the value string is cast to it, or from the constructors. It
 * references no variables.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class Constant implements ExpressionDef {
  private Object value;
  private SimpleType valueType;
  /**
   * Set only by the Number constructor; when non-null, getValue scales value by it.
   */
  private String unit = null;
 
  @Override
  public void initialize(AlertRepository repository, RuleDef currentRule, Element exprNode) throws EpiBaseException, DOMException, NumberFormatException 
  {
    String typeName = exprNode.getAttribute("type");    
    valueType = repository.getType(typeName);
    String sval = exprNode.getAttribute("value");
    value = valueType.cast(sval);
  }

  @Override
  public void serialize(RuleDef rule, XMLEncoder encoder) throws XMLStreamException {
    encoder.writeAttribute("type", valueType.getTypename());
    String sval = value == null ? "null" : getValue().toString();
    encoder.writeAttribute("value", sval);
  }
  
  Constant() { /* needs initialize(...) method to finish initialization */}
  
  /**
   * An INT with unit "GB" becomes LONG, since 2 GB is 2 × 1073741824 = 2147483648, past the int
   * maximum.
   */
  Constant(Number value, String unit) {
    this.value = value;
    this.unit = unit;
    valueType = SimpleTypes.getType(value);
    if ((valueType == SimpleTypes.INT) && "GB".equals(unit)) {
      valueType = SimpleTypes.LONG;
    }
  }
  
  public Constant(Object value, SimpleType type){
    this.value = value;
    this.valueType = type;
  }

  @Override
  public SimpleType getValueType(){
    return valueType;
  }
  
  /**
   * Scales numbers when a unit is set: "KB" multiplies by 1024, "GB" by 1024³ and any other unit
   * by 1024². The product is computed as double, long or int to match valueType, e.g. 3 with "MB"
   * as an INT yields 3145728.
   */
  public Object getValue(){
    if (value instanceof Number) {
      Number number = (Number)value;
      if (unit != null) {
        int mult = 1024;
        if (!"KB".equals(unit)) {
          mult *= 1024;
        }
        if ("GB".equals(unit)) {
          mult *= 1024;
        }
        if (valueType.isSubtype(SimpleTypes.DOUBLE)) {
          return new Double(number.doubleValue() * mult);
        }
        else if (valueType == SimpleTypes.LONG){
          return new Long(number.longValue() * mult);
        }
        else {
          return new Integer(number.intValue() * mult);
        }
      }
    }
    return value;
  }

  @Override
  public String toString(){
    final StringBuilder buffer = new StringBuilder(60);
    if (value instanceof String) {
      final String strVal = (String)value;
      final char delimiter = '\'';
      buffer.append(delimiter);
      for (int len = strVal.length(), index = 0; index < len; ++index) {
        final char ch = strVal.charAt(index);
        switch (ch) {
        case '\\':
          buffer.append("\\\\");
          break;
        case '\n':
          buffer.append("\\n");
          break;
        case '\r':
          buffer.append("\\r");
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
    }
    else {
      buffer.append(value);
      if (unit != null) {
        buffer.append(' ');
        buffer.append(unit);
      }
    }
    
    return buffer.toString();
  }
  
  @Override
  public void getReferenceVariables(final Set<VariableReference> set) {
    // nothing to do here
  }
  
  @Override 
  public boolean references(Variable var) {
    return false; // Constants are not variable references
  }
}
