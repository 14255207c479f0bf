/*
 * Graph node that reads or writes a variable kept as a field of a MappingContext class, located by
 * reflection. init must run before evaluation so that the field is resolved by the variable's
 * name. When an argument Assignment edge is attached, evaluation computes that argument, enforces
 * non-nullability for required variables, casts the value to the variable's type, stores it in the
 * context field and returns it. Without an assignment, evaluation only reads the field. Only one
 * assignment is held at a time, and attaching or removing it records edge changes for the views.
 */
package emds.mapping.expr;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.Assignment;
import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ValueDef;
import emds.ngraph.ChangeInfo;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.TextModelInterface;
import emds.ngraph.model.nodes.StructuredElement;
import emds.util.LocalizedStringRepository;
import emds.util.type.ArgumentType;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.jaxen.util.SingletonList;

public class VariableReference extends StructuredElement implements TextModelInterface, VisibleExpression, ValueDef
{
   /**
    * One logger is shared by every instance, under the "emds.mapping" name.
    */
   protected static Logger logger = Logger.getLogger("emds.mapping");

   /**
    * Gives the variable's name and type; setVariable ensures it is never null.
    */
   private Parameter var;
   /**
    * The single incoming argument edge; null while the variable is only read.
    */
   private Assignment argumentAssignment;
   /**
    * Reflected context field named after the variable; null until init is called.
    */
   private Field field;
   
   
   public VariableReference(Parameter var)
   {
      setVariable(var);
   }

   
   @Override
   public void writeInfo(StringBuilder builder)
   {
      // A variable named "count" is written as "$count".
      builder.append('$');
      builder.append(getVariableName());
   }


   @Override
   public String getHumanReadableInfo()
   {
      return getVariableName();
   }
   
   
   @Override
   public VariableReference clone()
   {
      // Only the parameter is copied: the clone has no argument assignment and no resolved field,
      // so it needs init before it can be evaluated.
      return new VariableReference(var); 
   }

   
   public VariableReference makeClone()
   {
      return new VariableReference(var); 
   }

   
   public boolean references(Parameter var)
   {
      // Identity comparison: a different Parameter object with the same name does not count.
      return this.var == var;
   }
   

   public void init(Class<MappingContext> contextCls)
   throws NoSuchFieldException
   {
      String varName = getVariableName();
      // getDeclaredField searches only fields declared on this class itself, not inherited ones,
      // and throws NoSuchFieldException when no field matches the name exactly.
      field = contextCls.getDeclaredField(varName);
   }


   public String getTextContent()
   {
      return getVariableName();
   }


   public final String getVariableName()
   {
      return var.getName();
   }


   public void setVariable(Parameter var)
   {
      // A null parameter is replaced by a STRING input parameter named "VARIABLE".
      if (var == null) var = new Parameter("VARIABLE", SimpleTypes.STRING, Parameter.UsagePattern.INPUT);
      
      // This check runs only with assertions enabled; otherwise a wrong type shows up later as a
      // ClassCastException in getType.
      assert var.getType() instanceof ArgumentType;
      
      this.var = var;
   }


   public void setArgumentExpression(Expression argExpr)
   {
      // Replaces any current assignment with a new one sourced from argExpr, without logging an
      // edge change as addEdge does.
      this.argumentAssignment = new Assignment(argExpr, this);
   }


   public Object evalToValue(final StructuredContent source, final MappingContext context) throws Exception
   {
      Object value = null;
      ArgumentType varType = getType();

      if (argumentAssignment != null)
      {
         String varName = getVariableName();
         Expression argExpr = argumentAssignment.getSourceExpression();
         value = argExpr.evalToValue(source, context);

         if (value == null)
         {
            // A required variable whose argument evaluates to null aborts the evaluation with a
            // localized exception naming the variable.
            if (!isOptional()) throw new TechnicalException(LocalizedStringRepository.get("exception.variable_{0}_is_not_nullable", new Object[]
            {
               varName
            }), false);

            logger.fine("assign NULL to variable " + varName);

            // An optional variable whose argument is null has null written to its field,
            // overwriting any earlier value.
            field.set(context, null);
         }
         else
         {
            logger.log(Level.FINE, "assign \"{1}\" to variable {0}", new Object[]
            {
               varName, value
            });
            // The cast value, not the raw one, is both stored in the field and returned.
            value = varType.cast(value);
            field.set(context, value);
         }
      }
      else
      {
         // Without an argument, the current field value is returned, cast to the variable's type
         // when it is non-null.
         value = field.get(context);

         if (value != null)
         {
            value = varType.cast(value);
         }
      }
      return value;
   }


   public void setValue(final MappingContext context, final Object value) throws Exception
   {
      // Writes the value as given, with no cast and no null check.
      field.set(context, value);
   }


   public void getSourceAttributes(final Set<AttributeDef> result)
   {
      if (argumentAssignment != null)
      {
         argumentAssignment.getSourceAttributes(result);
      }
   }


   public ArgumentType getType()
   {
      return (ArgumentType) var.getType();
   }


   public void serialize(MappingEncoder encoder) throws XMLStreamException
   {
      // The argument expression is written before the varRef element. If startExpression returns
      // false, nothing more is written, although the argument has already been output.
      if (argumentAssignment != null)
      {
         Expression argExpr = argumentAssignment.getSourceExpression();
         argExpr.serialize(encoder);
      }

      if (!encoder.startExpression("varRef", this)) return;

      ArgumentType vartype = this.getType();
      encoder.writeAttribute("type", vartype.getTypename());

      encoder.writeTextContent(this.getVariableName());

      if (argumentAssignment != null)
      {
         Expression argExpr = argumentAssignment.getSourceExpression();
         encoder.startElement("arg");
         // The arg child holds a reference to the argument expression that was serialized above.
         encoder.writeArgRef(argExpr);
         encoder.endElement();
      }
      encoder.endElement();
   }


   @Override
   public final String getDisplayName()
   {
      return getVariableName();
   }


   public ValueDef getTargetOfArgument(Expression sourceExpr)
   {
      if (argumentAssignment != null)
      {
         Expression argExpr = argumentAssignment.getSourceExpression();
         // Matches only the very same expression object held by the current assignment.
         if (argExpr == sourceExpr)
         {
            return this;
         }
      }

      return null;
   }


   public void logArgumentAssignments()
   {
      if (argumentAssignment != null)
      {
         logChange(ChangeState.EDGE_CREATED, argumentAssignment);
         notifyViews();
      }
   }


   public Collection<Assignment> getArgumentAssignments()
   {
      if (argumentAssignment == null) return Collections.emptyList();

      // A one-element list holding the current assignment.
      return new SingletonList(argumentAssignment);
   }


   public String getSimpleName()
   {
      return getVariableName();
   }


   public ArgumentType getValueType()
   {
      return getType();
   }


   public boolean isAssignable(Expression argExpr)
   {
      // An argument fits when its type is a subtype of the variable's type.
      return argExpr.getType().isSubtype(getValueType());
   }


   public boolean isOptional()
   {
      // Optional is the inverse of the parameter's required flag.
      return !var.isRequired();
   }


   public boolean addEdge(EdgeInterface newEdgeModel, NodeInterface sourceModel, NodeInterface targetModel)
   {
      // an incoming assignment replaces any existing argument assignment
      if (newEdgeModel instanceof Assignment && targetModel == this)
      {
         Assignment assignment = (Assignment) newEdgeModel;
         // Any previous assignment is dropped without an EDGE_REMOVED entry; only the creation of
         // the new edge is logged.
         assignment.setSource(sourceModel);
         assignment.setTarget(this);
         argumentAssignment = assignment;

         logChange(ChangeState.EDGE_CREATED, (GraphElementInterface) newEdgeModel);

         return true;
      }

      // Edges of other kinds, or edges aimed at another node, are refused.
      return false;
   }


   public void removeContainedRelatedEdges(NodeInterface nodeModel, boolean considerChildren)
   {
      if (argumentAssignment == null) return;

      boolean removeAssignment = false;
      // With considerChildren, an edge is removed when its source or target lies anywhere inside
      // nodeModel; otherwise only when nodeModel is that source or target itself.
      if (considerChildren)
      {
         if (nodeModel.contains(argumentAssignment.getSource()) || nodeModel.contains(argumentAssignment.getTarget()))
         {
            removeAssignment = true;
         }
      }
      else
      {
         if (nodeModel == argumentAssignment.getSource() || nodeModel == argumentAssignment.getTarget())
         {
            removeAssignment = true;
         }
      }
      if (removeAssignment)
      {
         // removeEdge clears the field and logs EDGE_REMOVED, and the views are then refreshed.
         removeEdge(argumentAssignment);
         notifyViews();
      }
   }


   public boolean removeEdge(EdgeInterface edgeModel)
   {
      // Only the currently held assignment can be removed; any other edge gives false.
      if (argumentAssignment == null || edgeModel != argumentAssignment) return false;

      argumentAssignment = null;

      logChange(ChangeState.EDGE_REMOVED, (GraphElementInterface) edgeModel);

      return true;      
   }
   
  
   public boolean removeArgumentAssignment()
   {
      // The change is logged before the field is cleared, and no views are notified here.
      if (argumentAssignment != null)
      {
         logChange(ChangeState.EDGE_REMOVED, argumentAssignment);
         argumentAssignment = null;
         return true;
      }
      return false;      
   }


   public boolean addNode(NodeInterface newNode, Point2D mousePoint, NodeInterface next)
   {
      // The reference never accepts child nodes.
      return false;
   }

   public void getStructureInfo(ChangeInfo result){}
   public void logSubStructure(){}
}
