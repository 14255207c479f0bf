package emds.epi.graph.process;

/**
 * Panel of the graphical scenario designer that edits a process activity node (a loop's init
 * panel, created by {@link emds.epi.decl.modell.process.LoopDescriptor#getPanel} through a public
 * constructor taking (String id, PanelDescriptor, ProcessScenario)). Designer-only: the designer
 * is not part of this server code base and the server never uses it; this type exists only
 * so that LoopDescriptor compiles.
 */
public class ActivityNodePanelDescriptor
{
}
