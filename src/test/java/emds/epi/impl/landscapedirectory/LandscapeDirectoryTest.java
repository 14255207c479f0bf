/*
 * Tests landscape entries built directly and entries served by the LandscapeDirectory. The first
 * test covers a database entry whose password is kept encrypted but read back plain and copied by
 * copyState, a proxy entry whose address is built from host and port, and a global variable whose
 * value is parsed by type and kept when a new value fails to parse. The second test, impersonating
 * the server on the scenario from TestCredentials, looks up entries by name and type and opens a
 * database connection through the directory. It also overwrites a global variable while a listener
 * watches, and checks three refusals.
 */
package emds.epi.impl.landscapedirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.LandscapeUtil;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.GlobalVariable;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.security.TestCredentials;
import emds.epi.impl.security.TwoWayPassword;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Landscape entries with encrypted passwords, served by the LandscapeDirectory (from a deployed scenario and
 * overwritten), to LookupVar, EnvironmentHelper and LandscapeUtil.testEntry against MariaDB.
 */
public class LandscapeDirectoryTest
{
    /**
     * Returns the value of the first property with this name; get throws NoSuchElementException
     * when it is absent.
     */
    private static String value(List<LandscapeEntryValue> props, String name)
    {
        return props.stream().filter(p -> p.getName().equals(name)).findFirst().get().getValue();
    }

    @Test
    public void entriesKeepPropertiesAndEncryptPasswords() throws Exception
    {
        DatabaseEnvironmentEntry db = new DatabaseEnvironmentEntry("S", 1);
        List<LandscapeEntryValue> props = new ArrayList<LandscapeEntryValue>();
        // The last argument is true only for Password, the property that ends up encrypted.
        props.add(new LandscapeEntryValue("URL", "jdbc:mariadb://localhost:3306/orchestra", "", 0, false));
        props.add(new LandscapeEntryValue("Password", "orchestra", "", 0, true));
        db.setProperties(props);
        // The stored form starts with the encrypted prefix, while getProperties returns the plain
        // password.
        assertTrue(db.getEncryptedPwd().startsWith(TwoWayPassword.ENCRYPTED_PREFIX));
        assertEquals("orchestra", value(db.getProperties(), "Password"));
        DatabaseEnvironmentEntry copy = new DatabaseEnvironmentEntry("S", 2);
        // copyState carries the encrypted password unchanged and the URL property as the JDBC URL.
        db.copyState(copy);
        assertEquals(db.getEncryptedPwd(), copy.getEncryptedPwd());
        assertEquals("jdbc:mariadb://localhost:3306/orchestra", copy.getJdbcurl());

        ProxyServerData proxy = new ProxyServerData("S", 3);
        proxy.setProperties(List.of(new LandscapeEntryValue("Host", "localhost", "", 0, false),
            new LandscapeEntryValue("Port", "3128", "", 1, false)));
        assertEquals("proxy://localhost:3128", proxy.getAddressInfo());

        GlobalVariable number = new GlobalVariable("S", 4);
        number.setProperties(List.of(new LandscapeEntryValue("VALUE", "42", "", 0, false),
            new LandscapeEntryValue("TYPE", "Integer", "", 2, false)));
        // With TYPE Integer the VALUE "42" reads as the number 42.
        assertEquals(42, number.getVariableValue());
        assertThrows(ConfigurationException.class, () -> number.setProperties(
            List.of(new LandscapeEntryValue("VALUE", "forty", "", 0, false))));
        // The refused call left the stored value "42" in place.
        assertEquals("42", number.getValue());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void directoryServesEntriesAndTestsDatabase() throws Exception
    {
        String sid = TestCredentials.scenario();
        SecurityContext.assignAndImpersonateServer();
        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);

        // entries of the deployed scenario, by name and type
        assertEquals("hello", LookupVar.getValue("greeting", sid));
        // A lookup takes the scenario, the entry name and the type name; the same name asked under
        // another type gives null.
        DatabaseEnvironmentEntry db = EnvironmentHelper.getEnvironmentEntry(sid, "orchestra-db", "Database");
        assertEquals("orchestra", db.getPassword());
        assertNull(EnvironmentHelper.getEnvironmentEntry(sid, "orchestra-db", "Global variable"));
        // The cast is unchecked because getReference does not carry the entry type, which is why
        // the method suppresses the warning.
        DatabaseConnectionFactory factory = landscape.getConnectionFactory(
            (Reference<DatabaseEnvironmentEntry>) db.getReference(), DatabaseConnectionFactory.class);
        // The query SELECT 1 returning a row shows that the factory hands out a working
        // connection.
        try (Connection connection = factory.getConnection(false);
            ResultSet rs = connection.createStatement().executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
        }
        // With the correct password, testEntry completes without an exception.
        LandscapeUtil.testEntry(db);

        // overwritten entry: listeners of its type are told, lookups see the new value
        List<EnvironmentEntry> changed = new ArrayList<EnvironmentEntry>();
        // The listener is registered for global variables only, and isInteresting accepts every
        // reference, so each overwritten global variable reaches it.
        landscape.registerChangeListener(GlobalVariable.VAR_TYPE_NAME, new LandscapeChangeListener()
        {
            public boolean isInteresting(Reference<EnvironmentEntry> envRef)
            {
                return true;
            }

            public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry)
            {
                changed.add(environmentEntry);
            }
        });
        GlobalVariable greeting = EnvironmentHelper.getEnvironmentEntry(sid, "greeting", GlobalVariable.VAR_TYPE_NAME);
        // The replacement keeps the ID of the existing entry, copies its state, and sets the name
        // again before the new value.
        GlobalVariable newer = new GlobalVariable(sid, greeting.getID());
        greeting.copyState(newer);
        newer.setName("greeting");
        newer.setValue("servus");
        landscape.overwriteEnvironmentEntry(newer);
        // The listener is told exactly once, and it receives the replacement instance itself.
        assertEquals(List.of(newer), changed);
        assertEquals("servus", LookupVar.getVariableValue("greeting", sid));

        // refused: a wrong database password, an unconfigured entry type, an unknown entry
        DatabaseEnvironmentEntry wrong = new DatabaseEnvironmentEntry(sid, 9999);
        // A copy of the working database entry that only stores another password: testEntry then
        // throws TechnicalException, and after the type name is changed it throws
        // ConfigurationException.
        db.copyState(wrong);
        wrong.storePassword("wrong");
        assertThrows(TechnicalException.class, () -> LandscapeUtil.testEntry(wrong));
        wrong.setEntryTypeName("No such type");
        assertThrows(ConfigurationException.class, () -> LandscapeUtil.testEntry(wrong));
        // A reference to an entry ID the directory does not know is refused with
        // ConfigurationException.
        assertThrows(ConfigurationException.class, () -> landscape.getConnectionFactory(
            new Reference<EnvironmentEntry>(sid, EnvironmentEntry.TYPE_NAME, 987654), DatabaseConnectionFactory.class));
    }
}
