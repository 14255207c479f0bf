package ixvarex.alert.server.decl.monitor.data.rules;

/**
 * Properties of a monitored variable that identify its source and restrict the scope of a rule.
 */
public enum VariablePropertyDef
{
    /** the orchestra node the value comes from */
    ORC_NODE,
    /** identifier of the scenario */
    SCENARIO_ID,
    /** name of the scenario */
    SCENARIO_NAME,
    /** type of the scenario element (e.g. channel, process model) */
    SOURCE_TYPE,
    /** subtype of the scenario element (for channels the channel type name) */
    SOURCE_SUBTYPE,
    /** identifier (reference) of the scenario element */
    SOURCE_ID,
    /** name of the scenario element */
    SOURCE_NAME,
    /** qualified name of a signal or topic */
    QNAME
}
