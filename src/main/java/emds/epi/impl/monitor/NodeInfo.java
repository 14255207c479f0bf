/*
 * Holds one node's credentials and endpoint URL. The constructor fills the host, port and protocol
 * placeholders and leaves %SERVICE% for getProxy, which substitutes the service name, builds a
 * proxy through WSServiceAnalyzer and caches it per interface class.
 */
package emds.epi.impl.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.state.data.OrchestraNodeData;
import emds.util.LocalizedStringRepository;
import emds.webservice.factory.WSServiceAnalyzer;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NodeInfo
{
    static final String SERVICE = "%SERVICE%";
    static final String PORT = "%PORT%";
    static final String PROTOCOL = "%PROTOCOL%";
    static final String HOST = "%HOST%";

    private String user;
    private String password;
    private String url;
    private OrchestraNodeData orcNodeData;
    /**
     * At most one proxy is kept per interface class; proxyServiceMap records which service name
     * that proxy was built for.
     */
    private Map<Class<?>, Object> proxyMap = new HashMap<Class<?>, Object>();
    private Map<Class<?>, String> proxyServiceMap = new HashMap<Class<?>, String>();

    public NodeInfo(OrchestraNodeData orcNodeData, String urlPattern)
    {
        this.user = orcNodeData.getUser();
        this.password = orcNodeData.getPassword();
        this.orcNodeData = orcNodeData;
        this.url = urlPattern;
        this.url = url.replace(PORT, "" + orcNodeData.getPort());
        this.url = url.replace(HOST, "" + orcNodeData.getHost());
        this.url = url.replace(PROTOCOL, orcNodeData.isUseSSL() ? "https" : "http");
    }

    public <T> T getProxy(Class<T> interfaceDesc, String serviceName) throws EpiBaseException
    {
        try
        {
            // Asking for the same interface with a different service name builds a new proxy and
            // overwrites the cached one, so alternating between two service names rebuilds the
            // proxy on each call.
            if (this.proxyMap.containsKey(interfaceDesc) == false || serviceName.equals(this.proxyServiceMap.get(interfaceDesc)) == false)
            {
                String generatedUrl = this.url.replace(SERVICE, serviceName);
                T proxyInstance = WSServiceAnalyzer.createProxy(new URL(generatedUrl), interfaceDesc, this.user, this.password);
                this.proxyMap.put(interfaceDesc, proxyInstance);
                this.proxyServiceMap.put(interfaceDesc, serviceName);
            }
        }
        catch (Exception e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_proxy_for_monitoring_interface_[_{0}_]", new Object[]{interfaceDesc.getName()}), true);
        }

        return interfaceDesc.cast(proxyMap.get(interfaceDesc));
    }

    public OrchestraNodeData getOrcNodeData()
    {
        return orcNodeData;
    }

    /**
     * Both values must match exactly and case-sensitively. A null orchestraGroup throws a
     * NullPointerException.
     */
    public boolean isIdentical(String orchestraGroup, String instanceIdentifier)
    {
        return orchestraGroup.equals(this.orcNodeData.getGroup()) && instanceIdentifier.equals(this.orcNodeData.getInstanceName());
    }

}
