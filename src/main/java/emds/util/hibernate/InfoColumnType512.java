package emds.util.hibernate;

/**
 * Used in hibernate mappings to perform lookup for the size of columns based on their given datatype
 * <pre>
 * example deployment xmls:
 * <property generated="never" type="emds.util.hibernate.InfoColumnType512" lazy="false" name="longinfo1" >
 *  <column name="LONGINFO1"    sql-type="INFO512" />
 * </property>
 * </pre>
 */
public class InfoColumnType512 extends InfoColumnType {
    public InfoColumnType512() {
        // Column size 512 for InfoColumnType. It pairs with sql-type INFO512 in the mappings.
        super(512);
    }
}
