/*
 * Stores a URL and an optional reference to a proxy server entry in the same scenario.
 * intAddProperties offers the scenario's proxy entries as options keyed by qualified-name strings,
 * and intSetProperties turns the chosen string back into a reference with QName.valueOf. The two
 * therefore depend on QName's string form working in both directions. The proxy reference is the
 * only element getReferenceElements reports.
 */
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class URLData extends EnvironmentEntry {
    private static final String PROPERTY_URL = "URL";
    private static final String PROPERTY_PROXY = "Proxy";

    private URL url;
    /**
     * Null means no proxy. The field holds a reference, not the proxy entry itself.
     */
    private Reference<ProxyServerData> proxy;

    public URLData(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    /**
     * Returns a new entry that carries only the reference's scenario ID and ID; url and proxy stay
     * null.
     */
    public static URLData createFromReference(Reference<URLData> reference) {
        return new URLData(reference.getProcessScenarioID(), reference.getID());
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        if (proxy != null) {
            // The reference is added as stored, without alias resolution.
            referenceList.add(proxy);
        }
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        super.copyState(target);
        URLData targetEntry = (URLData) target;
        // java.net.URL is immutable, so both entries can hold the same instance.
        targetEntry.url = this.url;
        targetEntry.setProxy(this.proxy);
    }

    @Override
    public String getAddressInfo() {
        return url == null ? null : url.toExternalForm();
    }

    @Override
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException {
        props.add(new LandscapeEntryValue(PROPERTY_URL, url != null ? url.toExternalForm() : null, "Uniform resource locator", 0, false));
        List<EntryOption> options = new ArrayList<>();
        // On each call the scenario reader is fetched from the PersistenceService in the
        // ServiceRegistry, using this entry's scenario ID.
        PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(getProcessScenarioID());
        // The first option has a null value, which matches the null current value written below
        // when no proxy is set.
        options.add(new EntryOption("<No proxy>", null));
        List<ScenarioElementInfo<ProxyServerData>> infos = null;
        // If the reader or its info list is null, only the no-proxy option is offered.
        if (scenarioReader != null) {
            infos = scenarioReader.getInfos(ProxyServerData.class);
        }
        if (infos != null) {
            for (ScenarioElementInfo<ProxyServerData> proxyInfo : infos) {
                // The option value is the QName string of the proxy's reference, the form that
                // QName.valueOf parses back in intSetProperties.
                options.add(new EntryOption(proxyInfo.getName(), proxyInfo.getReference().getQualifiedName().toString()));
            }
        }
        props.add(new LandscapeEntryValue(PROPERTY_PROXY, proxy == null ? null : proxy.getQualifiedName().toString(),
                "Proxy server", 2, options, false));
    }

    @Override
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
        try {
            for (LandscapeEntryValue entry : properties) {
                if (entry.getName().equals(PROPERTY_URL)) {
                    // A null value clears the URL; a malformed one raises MalformedURLException,
                    // which is caught below.
                    url = entry.getValue() != null ? new URL(entry.getValue()) : null;
                } else if (entry.getName().equals(PROPERTY_PROXY)) {
                    // the proxy reference is only taken over in modes 0 and 1
                    if (mode == 0 || mode == 1) {
                        if (entry.getValue() != null) {
                            // Rebuilds a typed reference from the qualified-name string written by
                            // intAddProperties.
                            proxy = ReferenceFactory.createReferenceFromQName(QName.valueOf(entry.getValue()), ProxyServerData.class);
                        } else {
                            proxy = null;
                        }
                    }
                }

            }
        } catch (MalformedURLException e) {
            // The loop stops at the bad URL, and rows before it are already applied.
            throw new TechnicalException("Failed to set url", false);
        }
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public Reference<ProxyServerData> getProxy() {
        return proxy;
    }

    public void setProxy(Reference<ProxyServerData> proxy) {
        this.proxy = proxy;
    }
}
