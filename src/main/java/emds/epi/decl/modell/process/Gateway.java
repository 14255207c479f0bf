/*
 * Abstract base for gateway flow objects; clone only narrows the inherited copy's type.
 */
package emds.epi.decl.modell.process;

public abstract class Gateway extends FlowObject {
	
	public Gateway(int id, String displayText){
		super(id, displayText);
	}
	
	public Gateway clone() {
		return (Gateway) super.clone();
	}
	
}
