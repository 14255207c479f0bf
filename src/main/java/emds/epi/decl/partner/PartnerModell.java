/*
 * Holds partner management data as a singleton Swing TreeModel whose string root has three fixed
 * groups: partner types (PartnerScenario), business objects, and partners, which are nested one
 * level deeper by partner art. Each BaseGroup keeps its children sorted by case-insensitive
 * toString. Its mutators report the change through changedBaseGroup, which fires
 * treeStructureChanged to all registered listeners. Read helpers such as getPartners and
 * getPartner flatten the partner subgroups back into one list. Callers obtain the shared model
 * through getInstance.
 */
package emds.epi.decl.partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class PartnerModell implements TreeModel {

	// root
	private static final String ROOT 					= "Partner Management";

	// mögliche Unterknoten
	private static final String PARTNER_TYPE 			= "Partner type";
	private static final String BUSINESS_OBJECT 		= "Business Object";
	private static final String PARTNER 				= "Partner";

	// elements
	private List<TreeModelListener> listeners 			= new ArrayList<TreeModelListener>();
	private List<BaseGroup> 		baseGroups 			= new ArrayList<BaseGroup>();

	// business Object
	private BaseGroup 				GRP_BUSINESS_OBJECT = new BaseGroup(BUSINESS_OBJECT);

	// Partner Type
	private BaseGroup 				GRP_PARTNER_TYPE 	= new BaseGroup(PARTNER_TYPE);

	// Partner
	public BaseGroup 				GRP_PARTNER 		= new BaseGroup(PARTNER);

	public static PartnerModell instance;

	// und die Klasse, um eine solche Gruppe zu definieren
	private class BaseGroup {
		private String 		name;
		private List 		elements;
		/**
		 * Orders children by toString ignoring case, so "alpha" sorts before "Beta"; any element
		 * must have a non-null toString result.
		 */
		private Comparator  sorter = new Comparator() {
			public int compare(Object o1, Object o2) {
				return(o1. toString().compareToIgnoreCase(o2.toString()));
			}
		};

		public BaseGroup(final String name) {
			this.name = name;
			elements = new ArrayList();
		}

		public String toString() {
			return name;
		}

		public int getChildCount() {
			return elements.size();
		}

		int getIndexOfChild(final Object child) {
			return elements.indexOf(child);
		}

		/**
		 * Keeps the passed list itself rather than a copy and sorts it in place, so the caller's
		 * list is reordered too; a null list skips sorting but still fires the change event.
		 */
		public void setElements(final List elements) {
			this.elements = elements;
			if( elements != null ) {
				Collections.sort(elements, sorter);
			}
			// das veränderte Objekt zurück
			// melden
			changedBaseGroup(this);
		}
		
		public List getElements() {
			return elements;
		}

		public void addElements(final Object element) {
			this.elements.add(element);
			Collections.sort(elements, sorter);
			changedBaseGroup(this);
		}

		public void deleteElement(final Object element) {
			this.elements.remove(element);
			changedBaseGroup(this);
		}

		public Object getChild(final int index) {
			return elements.get(index);
		}

		/**
		 * Rebuilds the art subgroups from scratch. Each partner goes through addPartner, so n
		 * partners fire n events; an empty list clears the group without firing any event.
		 */
		public void setPartners(final List<Partner> partners) {
			this.elements.clear();
			for( Partner partner : partners ) {
				addPartner(partner);
			}
		}
		
		/**
		 * Finds the subgroup whose name equals the partner art ignoring case and appends the
		 * partner there. Otherwise it creates a new subgroup named after that art. Partners with
		 * arts "Supplier" and "supplier" therefore share the group named by whichever came first.
		 * Members inside a subgroup keep insertion order; only the subgroup list is re-sorted.
		 */
		private void addPartner(final Partner partner) {
			boolean scenarioTreeAlreadyExists  = false;
			for( Object curElem : elements ) {
				// Skips direct non-group entries, so a business object or scenario placed in this
				// list is never treated as a subgroup.
				if( curElem.getClass() != BaseGroup.class ) {
					continue;
				}
				final BaseGroup curGroup = (BaseGroup)curElem; 
				if(curGroup.toString().equalsIgnoreCase(partner.getPartnerArt())) {
					((BaseGroup)curElem).getElements().add(partner);
					scenarioTreeAlreadyExists = true;
					break;
				}
			}
			if( ! scenarioTreeAlreadyExists ) {
				BaseGroup PartnerSubElement = new BaseGroup(partner.getPartnerArt());
				PartnerSubElement.getElements().add(partner);
				this.elements.add(PartnerSubElement);
			}
			// jetzt noch alles sortieren
			if( elements != null ) {
				Collections.sort(elements, sorter);
			}
			changedBaseGroup(this);
		}

		/**
		 * Compares the subgroup name with case-sensitive equals and stops after the first matching
		 * group. A subgroup left empty is removed, and the event fires even if no group matched.
		 */
		public void deletePartnerEntry(final Partner partner) {
			for( Object curElem : elements ) {
				if( !curElem.getClass().equals(BaseGroup.class)) {
					continue;
				}
				final BaseGroup curGroup = (BaseGroup)curElem; 
				if( !curGroup.toString().equals(partner.getPartnerArt()) ) {
					continue;
				}
				curGroup.getElements().remove(partner);
				if( curGroup.getElements().size() == 0 ) {
					elements.remove(curGroup);
				}
				break;
			}
			changedBaseGroup(this);
		}

	}

	/**
	 * Flattens exactly one level: only BaseGroup entries contribute, and their members are
	 * collected in subgroup order, so partners stored directly in the list are ignored.
	 */
	private static List<Partner> getPartners(final List<?> subGroups) {
		final List<Partner> result = new ArrayList<Partner>();
		for(Object element : subGroups) {
			if(element instanceof BaseGroup) {
				final BaseGroup partnerArtGroup = (BaseGroup)element;
				result.addAll(partnerArtGroup.getElements());
			}
		}
		return result;
	}

	/**
	 * This insertion order fixes the root's child indices: 0 partner type, 1 business object, 2
	 * partner.
	 */
	private PartnerModell() {
		baseGroups.add(GRP_PARTNER_TYPE);
		baseGroups.add(GRP_BUSINESS_OBJECT);
		baseGroups.add(GRP_PARTNER);
	}
	
	/**
	 * Gives a group its name plus ".Group" (GRP_PARTNER yields "Partner.Group", an art subgroup
	 * "X" yields "X.Group") and any other node its simple class name.
	 */
	public String getContextObject( Object object ) {
		if( object instanceof BaseGroup ) {
			return ((BaseGroup)object).name + ".Group";
		} else {
			return object.getClass().getSimpleName();
		}
	}

	public static PartnerModell getInstance() {
		if( instance == null ) {
			instance = new PartnerModell();
		}
		return( instance );
	}

	public void setBusinesObjects(final List<BusinessObject> businesObjects) {
		GRP_BUSINESS_OBJECT.setElements(businesObjects);
	}

	public void addBusinessObject(final BusinessObject businesObject) {
		GRP_BUSINESS_OBJECT.addElements(businesObject);
	}

	public void deleteBusinessObject(final BusinessObject businesObject) {
		GRP_BUSINESS_OBJECT.deleteElement(businesObject);
	}

	public List<BusinessObject> getBusinessObjectList() {
		return GRP_BUSINESS_OBJECT.getElements();
	}

	// PartnerScenario CRUD - Begin

	public PartnerScenario getPartnerScenario( final String scenarioIdentifier ) {
		// Returns the first scenario whose identifier equals the argument, or null if none
		// matches; each element's identifier must be non-null.
		for( final PartnerScenario partnerArt : getPartnerList() ) {
			if( partnerArt.getIdentifier().equals(scenarioIdentifier) ) {
				return( partnerArt );
			}
		}
		return( null );
	}

	public void setPartnerScenario(final List<PartnerScenario> businesObjects) {
		GRP_PARTNER_TYPE.setElements(businesObjects);
	}

	public void addPartnerScenario(final PartnerScenario businesObject) {
		GRP_PARTNER_TYPE.addElements(businesObject);
	}

	public void deletePartnerScenario(final PartnerScenario businesObject) {
		GRP_PARTNER_TYPE.deleteElement(businesObject);
	}

	public List<PartnerScenario> getPartnerList() {
		return GRP_PARTNER_TYPE.getElements();
	}

	// PartnerScenario CRUD - End

	// Partner - Begin

	public void setPartners(final List<Partner> partners) {
		GRP_PARTNER.setPartners(partners);
	}

	public void addPartner(final Partner partner) {
		GRP_PARTNER.addPartner(partner);
	}

	public void deletePartner(final Partner partner) {
		GRP_PARTNER.deletePartnerEntry(partner);
	}

	/**
	 * Performs a linear search over the flattened partners and returns the first with an equal ID;
	 * id must not be null, because equals is called on it.
	 */
	public Partner getPartner( final Long id ) {
		final List<Partner> partners = getPartners();
		for( int i = 0; i < partners.size(); i++ ) {
			if( id.equals(partners.get(i).getID()) ) {
				return( partners.get(i) );
			}
		}
		return null;
	}
	
	public List<Partner> getPartners() {
		return getPartners(GRP_PARTNER.getElements());
	}

	// Partner - End

	// simple interface methods to make javax.swing.JTree
	// happy.
	public void addTreeModelListener(final TreeModelListener l) {
		listeners.add(l);
	}

	public Object getChild(final Object parent, final int index) {
		// Identity comparison works because getRoot always hands out this same constant object.
		if (parent == ROOT){
			return baseGroups.get(index);
		}else if (parent instanceof BaseGroup ){
			return ((BaseGroup)parent).getChild(index);
		}
		return null;
	}

	public void changedPartner() {
		changedBaseGroup(GRP_PARTNER);
	}

	/**
	 * The event path is ROOT→group with null child data, so listeners reload that whole group.
	 * Changes inside a partner art subgroup are reported on GRP_PARTNER, because addPartner and
	 * deletePartnerEntry pass the outer group.
	 */
	public void changedBaseGroup(final BaseGroup baseGroup) {
		TreeModelEvent changeEvent = new TreeModelEvent(this,new TreePath(new Object[]{ROOT,baseGroup}),null,null );
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			TreeModelListener l = (TreeModelListener) iter.next();
			l.treeStructureChanged(changeEvent);
		}
	}

	public void changedAll() {
		// Reports a restructure of the entire tree starting at the root, as opposed to
		// changedBaseGroup, which targets one group.
		TreeModelEvent changeEvent = new TreeModelEvent(this,new TreePath(ROOT),null,null);
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			TreeModelListener l = (TreeModelListener) iter.next();
			l.treeStructureChanged(changeEvent);
		}

	}

	public int getChildCount(final Object parent) {
		if (parent == ROOT){
			return baseGroups.size();
		} else if (parent instanceof BaseGroup ){
			return ((BaseGroup)parent).getChildCount();
		}
		return 0;
	}

	public int getIndexOfChild(final Object parent, final Object child) {
		if (parent == ROOT){
			return baseGroups.indexOf(child);
		} else if (parent instanceof BaseGroup ){
			return ((BaseGroup)parent).getIndexOfChild(child);
		}
		return 0;
	}

	public Object getRoot() {
		return ROOT;
	}

	/**
	 * Root and every BaseGroup count as non-leaves even when empty, so an empty group still shows
	 * as an expandable folder.
	 */
	public boolean isLeaf(final Object node) {
		if (node == ROOT){
			return false;
		}else if (node instanceof BaseGroup ){
			return false;
		}else {
			return true;
		}
	}

	public void removeTreeModelListener(final TreeModelListener l) {
		listeners.remove(l);
	}

	public void valueForPathChanged(final TreePath path, final Object newValue) {
	}

}
