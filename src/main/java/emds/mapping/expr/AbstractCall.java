/*
 * Models a call site as a structured graph element. Each function parameter gets an ArgumentDef
 * child node, kept in argDefs in parameter-position order. Each supplied argument is an Assignment
 * edge from a source expression to that ArgumentDef, stored in argumentAssignments under the
 * parameter's simple name. Edges enter through addEdge or setArgument and leave through
 * removeEdge, removeArgument or removeContainedRelatedEdges, most of them reported through
 * logChange so views can follow. Because the map is keyed by name, renaming a parameter has to go
 * through parameterNameChanged. Subclasses supply the Function and cloning.
 */
package emds.mapping.expr;

import emds.mapping.Assignment;
import emds.mapping.Function;
import emds.mapping.Parameter;
import emds.mapping.type.AttributeDef;
import emds.ngraph.ChangeInfo;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.TextModelInterface;
import emds.ngraph.model.nodes.StructuredElement;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractCall extends StructuredElement implements TextModelInterface, VisibleExpression
{
    /**
     * Order matters: setArgument indexes this list by Parameter.getPosition, so the n-th entry
     * must belong to the parameter at position n.
     */
    private List<ArgumentDef> argDefs = new ArrayList<ArgumentDef>();
    /**
     * Holds at most one assignment per parameter name; putting a new one under the same name
     * replaces the old one.
     */
    private Map<String,Assignment> argumentAssignments = new HashMap<String, Assignment>();
    
    public AbstractCall(Function functionDef)
    {
        // A null function leaves the call with no argument slots.
        if (functionDef == null)
            return;
        
        // Slots are appended in the order getParameters returns them, which keeps list index and
        // parameter position aligned for setArgument.
        for (Parameter par : functionDef.getParameters())
        {
            addArgumentDef(par);
        }
    }
    
    public ArgumentDef addArgumentDef(Parameter par)
    {
        ArgumentDef argDef = new ArgumentDef(this, par);
        argDefs.add(argDef);
        return argDef;
    }
    
    /**
     * Inserting at pos shifts every later slot one index up; for example, inserting at 1 into
     * [a,b] gives [a,new,b].
     */
    public ArgumentDef addArgumentDef(int pos, Parameter par)
    {
        ArgumentDef argDef = new ArgumentDef(this, par);
        argDefs.add(pos, argDef);
        return argDef;
    }
    
    @Override
    public void writeInfo(StringBuilder builder)
    {
        // Falls back to the inherited text when no function is bound.
        Function function = getFunction();
        if (function != null)
            builder.append(function.getDisplayName());
        else 
            super.writeInfo(builder);
    }
    @Override
    public abstract AbstractCall makeClone();
    
    @Override
    public void getSourceAttributes(Set<AttributeDef> result)
    {
        for (Assignment assignment : argumentAssignments.values())
        {
            assignment.getSourceAttributes(result);
        }
    }

    public abstract Function getFunction();
    
    @Override
    public String getDisplayName()
    {
        Function functionDef = getFunction();
        if (functionDef == null)
            return "";
        return functionDef.getDisplayName();
    }

    public String getTextContent()
    {
        return getDisplayName();
    }
    @Override
    public SimpleType getType()
    {
        Function functionDef = getFunction();
        // With no function the call reports STRING as its type.
        if (functionDef == null)
            return SimpleTypes.STRING;
        
        return functionDef.getType();
    }
    public boolean isNullable() 
    {
        Function functionDef = getFunction();
        // A call without a function reports itself as not nullable.
        if (functionDef == null)
            return false;
        
        return functionDef.isNullable();
    }

    public void addArgument(int pos, Expression argExpr)
    {
        // Argument pos selects the function's parameter by index. A null expression drops that
        // parameter's assignment without logging a change, while a non-null one is routed through
        // setArgument.
        Function functionDef = getFunction();
        if (functionDef == null)
            return;

        Parameter par = functionDef.getParameter(pos);
        if (argExpr == null)
        {
            String parName = par.getSimpleName();
            argumentAssignments.remove(parName);
            return;
        }
        setArgument(par, argExpr);
    }

    public void setArgument(Parameter par, Expression argExpr)
    {
        // The slot is found by the parameter's position rather than by identity, and any earlier
        // assignment under the same name is replaced; no change is logged here, unlike in addEdge.
        int pos = par.getPosition();
        ArgumentDef arg = argDefs.get(pos);
        argumentAssignments.put(par.getSimpleName(), new Assignment(argExpr, arg));
    }

    public void removeArgument(String parameterName)
    {
        Assignment removed = argumentAssignments.remove(parameterName);
        // Nothing is logged when the name had no assignment.
        if (removed == null)
            return;
        logChange(ChangeState.EDGE_REMOVED, removed);
    }

    
    protected ArgumentDef removeArgumentDef(int pos)
    {
        return argDefs.remove(pos);
    }
    /**
     * Only the slot node is removed and logged; an assignment stored under its parameter name
     * stays in the map.
     */
    public void removeArgumentDef(ArgumentDef arg)
    {
        if (arg == null)
            return;
        
        argDefs.remove(arg);
        logChange(ChangeState.NODE_REMOVED, arg);
    }
    
    public ArgumentDef getArgumentDef(Parameter par)
    {
        for (ArgumentDef arg : argDefs)
        {
            // Identity comparison: a Parameter that is equal but not the same instance finds no
            // slot, and the result is then null.
            if (arg.getParameter() == par)
                return arg;
        }
        return null;
    }
    public List<ArgumentDef> getArguments()
    {
        // Returns the live list, so callers that add or remove through it change this call's
        // slots.
        return argDefs;
    }

    public Expression lookupArgument(String parameterName)
    {
        Assignment assignment = argumentAssignments.get(parameterName);
        if (assignment == null)
            return null;
        return assignment.getSourceExpression();
    }
    
    public void parameterNameChanged(Parameter par, String newName)
    {
        String oldName = par.getSimpleName();
        if (oldName.equals(newName))
            return;
        
        // The entry must move before the parameter is renamed, because the key is the parameter's
        // current simple name; renaming "a" to "b" moves the assignment from key "a" to key "b".
        Assignment assignment = argumentAssignments.remove(oldName);
        if (assignment != null)
            argumentAssignments.put(newName, assignment);

        par.setSimpleName(newName);

        ArgumentDef def = getArgumentDef(par);
        // ArgumentDef reads its name from the parameter, so after the rename it only needs logging
        // and a view refresh.
        def.logChange();
        def.notifyViews();
    }

    @Override
    public ArgumentDef getTargetOfArgument(Expression sourceExpr)
    {
        Function functionDef = getFunction();
        List<Parameter> parameters = functionDef.getParameters();
        // Matches by identity of the argument expression and returns the slot of the first
        // parameter whose assignment holds it, or null.
        for (Parameter par : parameters)
        {
            String parameterName = par.getSimpleName();
            Expression argExpr = lookupArgument(parameterName);
            if (argExpr == sourceExpr)
                return getArgumentDef(par);
        }
        return null;
    }

    public List<Parameter> getParameters()
    {
        Function functionDef = getFunction();
        return functionDef.getParameters();
    }

    public Parameter getParameter(int index)
    {
        Function functionDef = getFunction();
        return functionDef.getParameter(index);
    }
    
    @Override
    public void removeContainedRelatedEdges(NodeInterface nodeModel, boolean considerChildren)
    {
        // Candidates are collected first because removeEdge removes from the very map being
        // iterated, which would fail in the middle of the loop.
        ArrayList<Assignment> toRemove = new ArrayList<Assignment>(20);

        for (Assignment assignment : argumentAssignments.values())
        {
            // With considerChildren, an edge goes if either end lies anywhere inside nodeModel;
            // otherwise it goes only if nodeModel is itself one of its ends.
            if (considerChildren)
            {
                if (nodeModel.contains(assignment.getSource()) || nodeModel.contains(assignment.getTarget()))
                    toRemove.add(assignment);
            }
            else if (nodeModel == assignment.getSource() || nodeModel == assignment.getTarget())
            {
                toRemove.add(assignment);
            }
        }

        for (Assignment assignment : toRemove)
        {
            removeEdge(assignment);
        }

        notifyViews();
    }

    @Override
    public boolean addEdge(EdgeInterface newEdgeModel, NodeInterface sourceModel, NodeInterface targetModel)
    {
        // Only assignments that end on an argument slot are accepted; anything else returns false
        // and changes nothing.
        if ((newEdgeModel instanceof Assignment) && (targetModel instanceof ArgumentDef))
        {
            Assignment assignment = (Assignment)newEdgeModel;
            ArgumentDef argDef = (ArgumentDef)targetModel;
            String parameterName = argDef.getSimpleName();
            assignment.setSource(sourceModel);
            assignment.setTarget(targetModel);
            // Keyed by the slot's parameter name, so a second edge into the same slot replaces the
            // first without a removal being logged.
            argumentAssignments.put(parameterName, assignment);
            logChange(ChangeState.EDGE_CREATED, (GraphElementInterface)newEdgeModel);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeEdge(EdgeInterface edgeModel)
    {
        if (edgeModel instanceof Assignment)
        {
            Assignment assignment = (Assignment)edgeModel;
            // The key comes from the edge's target name, so whichever assignment is currently
            // stored for that parameter is removed, and only an actual removal is logged.
            String parameterName = assignment.getTarget().getSimpleName();
            if (argumentAssignments.remove(parameterName) != null)
            {
                logChange(ChangeState.EDGE_REMOVED, (GraphElementInterface)edgeModel);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addNode(NodeInterface newNode, Point2D mousePoint, NodeInterface next)
    {
        // Calls accept no inserted child nodes.
        return false;
    }
    
    @Override
    public void getStructureInfo(ChangeInfo changeInfo)
    {
        Function functionDef = getFunction();
        if (functionDef == null)
            return;

        // Reports every slot as a created child of this call, without logging or notifying views.
        for (ArgumentDef argDef : argDefs)
        {
            changeInfo.add(ChangeState.NODE_CREATED, this, argDef);
        }
    }
    @Override
    public void logSubStructure()
    {
        Function functionDef = getFunction();
        if (functionDef == null)
            return;

        for (ArgumentDef argDef : argDefs)
        {
            // Replays the creation of every slot into the change log, then refreshes views once.
            logChange(ChangeState.NODE_CREATED, argDef);
        }
        
        notifyViews();
    }

    @Override
    public void logArgumentAssignments()
    {
        for (Assignment assignment : argumentAssignments.values())
        {
            // Replays every stored assignment as a created edge, then refreshes views once.
            logChange(ChangeState.EDGE_CREATED, assignment);
        }
        notifyViews();
    }
    
    @Override
    public Collection<Assignment> getArgumentAssignments()
    {
        // Returns the map's live values view: it reflects later changes, and removing from it
        // removes the assignment.
        return argumentAssignments.values();
    }
}
