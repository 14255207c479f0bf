/*
 * Holds the settings of one proxy server entry (host, port, user, password and an HTTP or SOCKS
 * type) and maps them to and from LandscapeEntryValue rows. intAddProperties builds the rows under
 * the names in the PROPERTY_ constants, and intSetProperties reads them back by the same names, so
 * both depend on those constants. copyState first copies the base class state and then all five
 * fields onto another entry.
 */
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.ArrayList;
import java.util.List;

public class ProxyServerData extends EnvironmentEntry {
    /**
     * These row names are shared by intAddProperties and intSetProperties, so renaming one makes
     * rows stored under the old name be ignored on the way back in.
     */
    private static final String PROPERTY_HOST = "Host";
    private static final String PROPERTY_PORT = "Port";
    private static final String PROPERTY_USER = "User";
    private static final String PROPERTY_PASSWORD = "Password";
    private static final String PROPERTY_TYPE = "Type";

    public static final String HTTP = "HTTP";
    public static final String SOCKS = "SOCKS";


    protected String host;
    private String user;
    private String password;
    /**
     * Defaults to HTTP, so an entry whose rows never name a type still reports HTTP.
     */
    private String proxyType = HTTP;
    private int port;


    public ProxyServerData(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        super.copyState(target);
        // The cast throws ClassCastException if target is not a ProxyServerData.
        ProxyServerData targetEntry = (ProxyServerData) target;

        targetEntry.host = this.host;
        targetEntry.port = this.port;
        targetEntry.user = this.user;
        targetEntry.password = this.password;
        targetEntry.proxyType = this.proxyType;
    }

    @Override
    public String getAddressInfo() {
        return host == null ? null : "proxy://" + host + ':' + port;
    }

    @Override
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException {
         props.add(new LandscapeEntryValue(PROPERTY_HOST, host, "Name or IP address of the proxy server", 0, false));
         props.add(new LandscapeEntryValue(PROPERTY_PORT, Integer.toString(port), "Port of the proxy server", 1, false));
         props.add(new LandscapeEntryValue(PROPERTY_USER, user, "User for the proxy server", 0, false));
         // Only the password row passes true as the last argument.
         props.add(new LandscapeEntryValue(PROPERTY_PASSWORD, password, "password for the proxy server", 0, true));
         List<EntryOption> options = new ArrayList<>();
         // The option values equal the HTTP and SOCKS constants, so a chosen option stored by
         // intSetProperties compares equal to them.
         options.add(new EntryOption("HTTP", "HTTP"));
         options.add(new EntryOption("SOCKS", "SOCKS"));
         props.add(new LandscapeEntryValue(PROPERTY_TYPE, proxyType, "Type of the proxy server", 2, options, false));
    }

    @Override
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
        // Rows are matched by exact name, unknown names are skipped and mode is not used; a later
        // row with the same name overwrites an earlier one.
        for (LandscapeEntryValue entry : properties) {
            if (entry.getName().equals(PROPERTY_HOST)) {
                host = entry.getValue();
            } else if (entry.getName().equals(PROPERTY_USER)) {
                user = entry.getValue();
            } else if (entry.getName().equals(PROPERTY_PASSWORD)) {
                password = entry.getValue();
            } else if (entry.getName().equals(PROPERTY_TYPE)) {
                 // Stored as given, without checking it against the two offered options.
                 proxyType = entry.getValue();
           } else if (entry.getName().equals(PROPERTY_PORT)) {
                // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric
                // value, and fields set by earlier rows stay set.
                port = Integer.parseInt(entry.getValue());
            }
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }
}
