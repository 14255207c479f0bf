/*
 * Supplies the trusted certificates of a key store file and checks certificate chains against
 * them. loadConfiguration only records the element's attributes. getAcceptedIssuersFromTrustStore
 * resolves the store file on every call, rereads it through load when the file or its modification
 * time differs from the cached ones, and returns a copy of the cache. checkIsInTruststore builds
 * its trust anchors from that copy. The cache fields are guarded by the instance lock;
 * releaseService empties the cache so the next request reads the file again.
 */
package emds.epi.impl.security;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.security.TrustStoreService;
import emds.util.ssl.CertificateCheckException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trust store service "TrustStoreService": the trusted certificates of a key store file. The file is the
 * attribute <code>file</code> of the service element (with <code>password</code> and <code>type</code>), else the
 * file of the system property javax.net.ssl.trustStore (with javax.net.ssl.trustStorePassword/-Type), else the
 * JDK's cacerts. The file is read again when it changes.
 */
public class TrustStoreServiceImpl implements TrustStoreService
{
    /**
     * The logger name is shared with the other security classes, so one logging configuration
     * covers them all.
     */
    private static final Logger logger = Logger.getLogger("emds.runtime.security");

    /**
     * These stay null when the attribute is missing, and storeFile and load then fall back to the
     * javax.net.ssl system properties.
     */
    private String configuredFile;
    private String configuredPassword;
    private String configuredType;

    /**
     * The file and modification time the cache was read from; loadedFile starts null, so the first
     * request always loads.
     */
    private File loadedFile;
    private long loadedModified;
    /**
     * Holds whatever load returned, which is empty after a failed read.
     */
    private X509Certificate[] trusted = new X509Certificate[0];

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        configuredFile = configurationElement.getAttribute("file", null);
        configuredPassword = configurationElement.getAttribute("password", null);
        configuredType = configurationElement.getAttribute("type", null);
    }

    @Override
    public synchronized void releaseService()
    {
        // With loadedFile null, file.equals(loadedFile) is false, so the next request rereads the
        // file.
        loadedFile = null;
        trusted = new X509Certificate[0];
    }

    /**
     * Validates the chain (PKIX, without revocation checks) against the trusted certificates.
     */
    @Override
    public void checkIsInTruststore(List<X509Certificate> certs) throws CertificateCheckException
    {
        // Rejects null or empty input before certs.get(0) below.
        if (certs == null || certs.isEmpty())
        {
            throw new CertificateCheckException("No certificate given");
        }
        X509Certificate[] anchors = getAcceptedIssuersFromTrustStore();
        // A first certificate that equals a trusted one is accepted without path validation.
        X509Certificate cert = certs.get(0);
        for (X509Certificate anchor : anchors)
        {
            if (anchor.equals(cert))
            {
                return;
            }
        }
        try
        {
            Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
            for (X509Certificate anchor : anchors)
            {
                trustAnchors.add(new TrustAnchor(anchor, null));
            }
            // An empty anchor set gets its own message instead of the exception that the
            // PKIXParameters constructor would throw.
            if (trustAnchors.isEmpty())
            {
                throw new CertificateCheckException("The trust store holds no trusted certificate");
            }
            PKIXParameters parameters = new PKIXParameters(trustAnchors);
            // No CRL or OCSP lookups are made, so validation needs no network access.
            parameters.setRevocationEnabled(false);
            // The path keeps the list order, which PKIX reads as the target certificate first.
            CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(certs);
            CertPathValidator.getInstance("PKIX").validate(path, parameters);
        }
        catch (CertificateCheckException e)
        {
            // Rethrown unchanged so that the empty-store message is not wrapped by the generic
            // handler below.
            throw e;
        }
        catch (Exception e)
        {
            // Parsing, algorithm and validation failures all end here and are reported with the
            // subject of the first certificate.
            String subject = certs.get(0).getSubjectX500Principal().getName();
            logger.warning("certificate " + subject + " is not trusted by the trust store: " + e.getMessage());
            throw new CertificateCheckException("The certificate " + subject + " is not trusted by the trust store", e);
        }
    }

    @Override
    public synchronized X509Certificate[] getAcceptedIssuersFromTrustStore()
    {
        File file = storeFile();
        // A missing file has lastModified 0; after one failed load loadedModified is 0, so no
        // reload happens until the file appears.
        if (!file.equals(loadedFile) || file.lastModified() != loadedModified)
        {
            trusted = load(file);
            loadedFile = file;
            loadedModified = file.lastModified();
        }
        // The clone keeps callers from changing the cached array.
        return trusted.clone();
    }

    private File storeFile()
    {
        // The configured attribute comes first, then the system property, then cacerts under
        // java.home.
        String file = configuredFile != null ? configuredFile : System.getProperty("javax.net.ssl.trustStore");
        if (file == null)
        {
            file = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
                + File.separator + "cacerts";
        }
        return new File(file);
    }

    private X509Certificate[] load(File file)
    {
        // Password and type come from the same source as the file: with a configured file the
        // attributes are used even when null.
        String password = configuredFile != null ? configuredPassword : System.getProperty("javax.net.ssl.trustStorePassword");
        String type = configuredFile != null ? configuredType : System.getProperty("javax.net.ssl.trustStoreType");
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        try (InputStream in = new FileInputStream(file))
        {
            KeyStore store = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
            // A null password loads the store without an integrity check.
            store.load(in, password != null ? password.toCharArray() : null);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();)
            {
                String alias = aliases.nextElement();
                // Only trusted-certificate entries are taken; private key entries are skipped.
                if (store.isCertificateEntry(alias) && store.getCertificate(alias) instanceof X509Certificate)
                {
                    result.add((X509Certificate) store.getCertificate(alias));
                }
            }
            logger.fine("trust store " + file + ": " + result.size() + " trusted certificates");
        }
        catch (Exception e)
        {
            // The failure is only logged, and the possibly empty result is cached until the file
            // changes.
            logger.log(Level.SEVERE, "failed to read the trust store " + file, e);
        }
        return result.toArray(new X509Certificate[result.size()]);
    }
}
