package emds.epi.graph.dialogs;

/**
 * Descriptor of a dialog panel of the graphical scenario designer. Designer-only: the designer
 * is not part of this server code base and the server never uses it; this type exists only
 * so that {@link emds.epi.decl.modell.process.LoopDescriptor} compiles.
 */
public class PanelDescriptor
{
}
