package emds.util.hibernate;

/**
 * Used in hibernate mappings to perform lookup for the size of columns based on their given datatype
 * <pre>
 * example deployment xmls:
 * <property generated="never" type="emds.util.hibernate.InfoColumnType1536" lazy="false" name="longinfo1" >
 *  <column name="LONGINFO1"    sql-type="INFO1536" />
 * </property>
 * </pre>
 */
public class InfoColumnType1536 extends InfoColumnType {
    public InfoColumnType1536() {
        // Column size 1536 for InfoColumnType. It pairs with sql-type INFO1536 in the mappings.
        super(1536);
    }
}
