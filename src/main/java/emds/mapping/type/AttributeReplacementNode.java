package emds.mapping.type;

import emds.util.ReloadStatus;
import emds.util.type.SimpleType;

public class AttributeReplacementNode extends ReplacementNode {
	private XMLAttributeDef oldAttrDef;
	private XMLAttributeDef newAttrDef;

	AttributeReplacementNode(boolean isSource, ReloadStatus status, XMLAttributeDef oldDef, XMLAttributeDef newDef) {
		super(isSource, status);
		this.oldAttrDef = oldDef;
		this.newAttrDef = newDef;
	}
	
	@Override
	public XMLAttributeDef getOldDef() {
		return this.oldAttrDef;
	}

	@Override
	public XMLAttributeDef getNewDef() {
		return this.newAttrDef;
	}

	/**
	 * Requires newAttrDef to be set. Passing the current old def changes nothing, and null marks
	 * the node NEW.
	 */
	public void setOldAttributeDef(XMLAttributeDef oldDef, boolean isSource, boolean isUsed) throws NodeTypeConflictException {
		assert newAttrDef != null;
		if(this.oldAttrDef == oldDef){
			return;
		}
		if(oldDef != null){
			// check if value type is compatible, if field is used
			if(isUsed){
				SimpleType nt = newAttrDef.getValueType();
				SimpleType ot = oldDef.getValueType();
				boolean ok = isSource ? nt.isSubtype(ot) : ot.isSubtype(nt); // if source, we need old to be supertype of new, i.e. new.isSubtype(old). Otherwise, i.e. for target we need new to be supertype of old
				if(!ok) {
					StringBuilder sb = new StringBuilder();
					sb.append(newAttrDef.getSimpleName());
					sb.append(" has type ");
					sb.append(nt);
					sb.append(".\nExpected ");
					sb.append(ot);
					sb.append(" or ");
					sb.append(isSource ? "subtype" : "supertype");
					sb.append(" of it.");
					// Thrown before status and oldAttrDef are set, so on a conflict the node keeps
					// its previous state.
					throw new NodeTypeConflictException(sb.toString(), oldDef);
				}
			}
			this.status = ReloadStatus.REPLACE;
		}else{
			this.status = ReloadStatus.NEW;
		}
		this.oldAttrDef = oldDef;
	}

}
