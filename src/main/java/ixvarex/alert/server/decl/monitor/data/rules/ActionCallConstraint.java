package ixvarex.alert.server.decl.monitor.data.rules;

/**
 * Constraint on calling an action of a rule; read from the "constraint" attribute of an action call.
 */
public enum ActionCallConstraint
{
    /** the action is called every time the rule fires */
    NO_CONSTRAINT
}
