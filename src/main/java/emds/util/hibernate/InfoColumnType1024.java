package emds.util.hibernate;

/**
 * Used in hibernate mappings to perform lookup for the size of columns based on their given datatype
 * <pre>
 * example deployment xmls:
 * <property generated="never" type="emds.util.hibernate.InfoColumnType1024" lazy="false" name="longinfo1" >
 *  <column name="LONGINFO1"    sql-type="INFO1024" />
 * </property>
 * </pre>
 */
public class InfoColumnType1024 extends InfoColumnType {

    public InfoColumnType1024() {
        // Column size 1024 for InfoColumnType. It pairs with sql-type INFO1024 in the mappings.
        super(1024);
    }

}
