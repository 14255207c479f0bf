/*
 * Describes a message type as a tree of tables. Each element child of the message root becomes a
 * top-level TableDefinition, which builds its own columns and child tables. The message name is
 * loaded through the PersistenceService taken from ServiceRegistry, using the reference's process
 * scenario. update refreshes the existing tables from a new root definition. The package-private
 * copy constructor deep-copies the table tree.
 */
package emds.epi.impl.adapter.database;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.mapping.type.ContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class DatabaseMessageDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<TableDefinition> tableDefs = new ArrayList<>();

	private Reference<MessageType> messageReference;

	private QName messageName;

	public DatabaseMessageDefinition(Reference<MessageType> messageTypeReference, RootElementDef rootNode) throws EpiBaseException {

		this.messageReference = messageTypeReference;

		// messageReference must be set before this call. The name comes from loading the
		// referenced message type through the persistence service, not from the rootNode argument.
		retrieveMessageName();

		// Content that is not an XMLElementDef is skipped. Each remaining element becomes a
		// top-level table, in child order.
		for (ContentDef content : rootNode.getChildDefs()) {
			if (!(content instanceof XMLElementDef)) {
				continue;
			}
			XMLElementDef node = (XMLElementDef) content;
			TableDefinition table = new TableDefinition(node);
			this.tableDefs.add(table);
		}
	}

	/**
	 * The tables are copied deeply, but the reference and the name are shared with the other
	 * instance.
	 */
	DatabaseMessageDefinition(DatabaseMessageDefinition other) {

		for (TableDefinition tableDef : other.tableDefs) {
			this.tableDefs.add(new TableDefinition(tableDef));
		}
		this.messageReference = other.messageReference;
		this.messageName = other.messageName;
	}

	/**
	 * Each existing table is matched to a child of the new root by its table name. Tables are
	 * neither added nor removed. If a table is missing, findChildDef throws
	 * ConfigurationException.
	 */
	public void update(RootElementDef rootNode) throws EpiBaseException {

		Iterator<TableDefinition> iterator = tableDefs.iterator();
		while (iterator.hasNext()) {
			TableDefinition td = iterator.next();
			XMLElementDef tableNode = ScriptManager.findChildDef(rootNode, td.getTableName());
			td.update(tableNode);
		}
	}

	/**
	 * @return the messageReference
	 */
	public Reference<MessageType> getMessageReference() {

		return messageReference;
	}

	public QName getMessageName() {

		return messageName;
	}

	/**
	 * Stores the loaded root name in messageName as well as returning it. Failures in the service
	 * lookup or in the load surface as EpiBaseException.
	 */
	public QName retrieveMessageName() throws EpiBaseException {

		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(this.messageReference.getProcessScenarioID());

		MessageType messageType = processScenario.load(this.messageReference);
		RootElementDef rootNode = messageType.getContentTree(processScenario);

		this.messageName = rootNode.getName();
		return this.messageName;
	}

	/**
	 * @return the tableDefs
	 */
	public List<TableDefinition> getTableDefs() {

		return this.tableDefs;
	}

	/**
	 * Only top-level tables are checked, by exact table name. Returns null when none match.
	 */
	public TableDefinition getTable(String tableName) {

		for (TableDefinition table : this.tableDefs) {
			if (table.getTableName().equals(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Searches each top-level table's tree depth-first and returns the first match. For example, a
	 * child table 'ITEM' under 'ORDER' is found here but not by getTable.
	 */
	public TableDefinition searchTable(String tableName) {

		for (TableDefinition table : this.tableDefs) {
			TableDefinition result = table.searchTable(tableName);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
}
