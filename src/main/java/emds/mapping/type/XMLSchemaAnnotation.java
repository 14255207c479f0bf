/*
 * Holds an annotation's documentation text and an ordered list of AppInfo entries identified by
 * source URI. Entries under the "emdsorch" scheme are addressed by a plain key that becomes the
 * URI's scheme-specific part, so the key-based set, remove and lookup methods map onto the
 * URI-based list operations. The constructor and setter keep documentation non-null, and clone
 * copies the text and clones each entry into a new list.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An XML schema annotation holding documentation and application information.
 */
public class XMLSchemaAnnotation implements Cloneable {
    private String documentation;
    /**
     * getAppInfos returns this live list, so changes made by callers affect this annotation
     * directly.
     */
    private final List<AppInfo> appInfos;

    public XMLSchemaAnnotation() {
        this.appInfos = new ArrayList<AppInfo>(4);
        documentation = "";
    }

    public XMLSchemaAnnotation(String documentation) {
        this();
        setDocumentation(documentation);
    }

    @Override
    public XMLSchemaAnnotation clone() {
        // Each AppInfo is cloned, so edits to the copy's entries stay out of this annotation.
        XMLSchemaAnnotation result = new XMLSchemaAnnotation(documentation);
        for (AppInfo appInfo: appInfos) {
            result.addAppInfo(appInfo.clone());
        }
        return result;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String doc) {
        this.documentation = doc == null ? "" : doc;
    }

    public boolean hasAppInfos() {
        return !appInfos.isEmpty();
    }

    public List<AppInfo> getAppInfos() {
        return appInfos;
    }

    public AppInfo getAppInfo(int index) {
        return appInfos.get(index);
    }

    public void addAppInfo(AppInfo appInfo) {
        appInfos.add(appInfo);
    }

    /**
     * Returns the first entry whose URI equals the argument; sourceUri must be non-null because
     * equals is called on it, while entries with a null URI simply never match.
     */
    public AppInfo lookupAppInfo(URI sourceUri) {
        for (AppInfo appInfo: appInfos) {
            URI uri = appInfo.getSourceURI();
            if (sourceUri.equals(uri)) {
                return appInfo;
            }
        }
        return null;
    }

    public void removeAppInfo(URI sourceUri) {
        // Only the first match is removed, and removal happens after the loop so the list is not
        // modified while it is being iterated.
        int foundIndex = -1;
        int index = -1;
        for (AppInfo appInfo: appInfos) {
            index++;
            URI uri = appInfo.getSourceURI();
            if (sourceUri.equals(uri)) {
                foundIndex = index;
                break;
            }
        }
        if (foundIndex >= 0) {
            appInfos.remove(foundIndex);
        }
    }

    public static URI makeOrchestraAppURI(String key) throws ConfigurationException {
        try {
            // The scheme, scheme-specific part and fragment constructor quotes illegal characters,
            // so for example the key "x" yields emdsorch:x; a parse failure is wrapped with a
            // localized message.
            return new URI("emdsorch", key, null);
        } catch (URISyntaxException e) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.bad_source_uri_for_xmlschema_app_info"), e);
        }
    }

    /**
     * Updates an existing entry in place, keeping its position, or appends a new one.
     */
    public AppInfo setOrchestraInfo(String key, String content) throws ConfigurationException {
        URI sourceUri = makeOrchestraAppURI(key);
        AppInfo appInfo = lookupAppInfo(sourceUri);
        if (appInfo == null) {
            appInfo = new AppInfo(sourceUri, content);
            addAppInfo(appInfo);
        } else {
            appInfo.setContent(content);
        }
        return appInfo;
    }

    /**
     * Unlike the two-argument form, this replaces the entry, so it moves to the end of the list.
     */
    public AppInfo setOrchestraInfo(String key, String value, Map<String, String> attrs) throws ConfigurationException {
        URI sourceUri = makeOrchestraAppURI(key);
        removeAppInfo(sourceUri);

        AppInfo appInfo = new AppInfo(sourceUri, value, attrs);
        addAppInfo(appInfo);
        return appInfo;
    }

    public void removeOrchestraInfo(String key) throws ConfigurationException {
        URI sourceUri = makeOrchestraAppURI(key);
        removeAppInfo(sourceUri);
    }

    /**
     * Compares the scheme and the decoded scheme-specific part instead of building a URI, so no
     * ConfigurationException can arise here.
     */
    public AppInfo lookupOrchestraInfo(String key) {
        for (AppInfo appInfo: appInfos) {
            URI uri = appInfo.getSourceURI();
            if (uri == null) {
                continue;
            }

            String scheme = uri.getScheme();
            if (!"emdsorch".equals(scheme)) {
                continue;
            }

            String ssp = uri.getSchemeSpecificPart();
            if (ssp != null && ssp.equals(key)) {
                return appInfo;
            }
        }
        return null;
    }

    public boolean hasEqualStructure(XMLSchemaAnnotation other) {
        if (this.documentation != null) {
            if (other.documentation == null || !this.documentation.equals(other.documentation)) {
                return false;
            }
        } else if (other.documentation != null) {
            return false;
        }

        // The equal size and contains check ignores order and relies on AppInfo equality.
        if (this.appInfos.size() != other.appInfos.size()) {
            return false;
        }
        for (AppInfo appInfo: appInfos) {
            if (!other.appInfos.contains(appInfo)) {
                return false;
            }
        }
        return true;
    }
}
