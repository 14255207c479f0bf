package emds.util.ssl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Loads PKCS#12 key pairs of credentials and reads their keys and certificates.
 */
public class PKCS12Helper
{
    /**
     * Standard JCA key store type name, passed to KeyStore.getInstance.
     */
    private static final String KEYSTORE_TYPE = "PKCS12";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PKCS12Helper()
    {
    }

    /**
     * Looks up the PKCS#12 key pair of a credential through the security service.
     *
     * @param credentialReference the reference of the credential (scenario identifier and alias)
     * @return the key pair data
     * @throws EpiBaseException if the credential is unknown or has no PKCS#12 key pair
     */
    @SuppressWarnings("unchecked")
    public static PKCS12Authentication loadPKCS12Data(NamedReference<?> credentialReference) throws EpiBaseException
    {
        // The false flag marks every failure here as not worth repeating, because a retry would
        // see the same credential data.
        if (credentialReference == null)
        {
            throw new TechnicalException("No credential given for the PKCS#12 key pair", false);
        }
        SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
            SecurityService.class);
        // The wildcard reference is cast without a check, so a reference to something other than a
        // credential is only caught by the lookup itself.
        Credential credential = security.lookupCredential((NamedReference<Credential>) credentialReference);
        if (credential == null)
        {
            throw new TechnicalException("Credential not found: " + credentialReference.getUniqueName(), false);
        }
        // The key pair is asked for by the credential's own reference, not by the reference the
        // caller passed in.
        Authentication authentication = security.getAuthenticationData(AuthenticationType.PKCS12_KEYPAIR,
            credential.getNamedReference());
        // The instanceof test also rejects a null result, so an unknown key pair and a key pair of
        // another type give the same error.
        if (!(authentication instanceof PKCS12Authentication))
        {
            throw new TechnicalException("Credential " + credentialReference.getUniqueName()
                + " has no PKCS#12 key pair", false);
        }
        PKCS12Authentication pkcs12 = (PKCS12Authentication) authentication;
        // Empty data is refused here, before loadKeyStore would hand null to ByteArrayInputStream.
        if (pkcs12.getCertificateData() == null)
        {
            throw new TechnicalException("The PKCS#12 key pair of credential " + credentialReference.getUniqueName()
                + " is empty", false);
        }
        return pkcs12;
    }

    /**
     * Loads the key store of the key pair data.
     *
     * @param authentication the key pair data
     * @return the loaded PKCS#12 key store
     * @throws EpiBaseException if the data cannot be read, e.g. because of a wrong store password
     */
    static KeyStore loadKeyStore(PKCS12Authentication authentication) throws EpiBaseException
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // A missing store password is passed on as null, not as an empty array.
            keyStore.load(new ByteArrayInputStream(authentication.getCertificateData()),
                toChars(authentication.getPasswordStore()));
            return keyStore;
        }
        catch (GeneralSecurityException | IOException e)
        {
            // A malformed store and a wrong store password both end up here, wrapped as not
            // repeatable.
            throw new TechnicalException("Failed to load the PKCS#12 key store", e, false);
        }
    }

    /**
     * Returns the certificate of the key pair: the certificate of the first private key entry, or
     * the first certificate of the store if it holds no key.
     *
     * @param authentication the key pair data
     * @return the certificate
     * @throws EpiBaseException if the store cannot be read or holds no X.509 certificate
     */
    public static X509Certificate getCertitificate(PKCS12Authentication authentication) throws EpiBaseException
    {
        KeyStore keyStore = loadKeyStore(authentication);
        try
        {
            // The certificate that belongs to the private key is preferred over any other
            // certificate in the store.
            String alias = findKeyAlias(keyStore);
            Certificate certificate = null;
            if (alias != null)
            {
                certificate = keyStore.getCertificate(alias);
            }
            else
            {
                Enumeration<String> aliases = keyStore.aliases();
                // getCertificate gives null for entries without a certificate, so the loop stops
                // at the first alias that has one.
                while (certificate == null && aliases.hasMoreElements())
                {
                    certificate = keyStore.getCertificate(aliases.nextElement());
                }
            }
            // This also covers a null certificate, for example when the store is empty.
            if (!(certificate instanceof X509Certificate))
            {
                throw new TechnicalException("The PKCS#12 key store holds no X.509 certificate", false);
            }
            return (X509Certificate) certificate;
        }
        catch (GeneralSecurityException e)
        {
            throw new TechnicalException("Failed to read the certificate of the PKCS#12 key store", e, false);
        }
    }

    /**
     * Returns the private key of the key pair, unlocked with the key password (or the store password
     * if no key password is set).
     *
     * @param authentication the key pair data
     * @return the private key
     * @throws EpiBaseException if the store cannot be read, holds no key or the password is wrong
     */
    public static Key getCertitificateKey(PKCS12Authentication authentication) throws EpiBaseException
    {
        KeyStore keyStore = loadKeyStore(authentication);
        try
        {
            String alias = findKeyAlias(keyStore);
            if (alias == null)
            {
                throw new TechnicalException("The PKCS#12 key store holds no private key", false);
            }
            // A wrong key password raises UnrecoverableKeyException, which the catch below wraps.
            Key key = keyStore.getKey(alias, getKeyPassword(authentication));
            if (key == null)
            {
                throw new TechnicalException("The PKCS#12 key store holds no private key", false);
            }
            return key;
        }
        catch (GeneralSecurityException e)
        {
            throw new TechnicalException("Failed to read the private key of the PKCS#12 key store", e, false);
        }
    }

    /**
     * @return the password of the private key: the key password, or the store password if none is set
     */
    static char[] getKeyPassword(PKCS12Authentication authentication)
    {
        String password = authentication.getPasswordKey();
        // An empty key password counts as unset and falls back to the store password.
        if (password == null || password.length() == 0)
        {
            password = authentication.getPasswordStore();
        }
        char[] chars = toChars(password);
        // Never returns null: if neither password is set, the result is an empty array.
        return chars == null ? new char[0] : chars;
    }

    /**
     * Returns the first key entry in the store's alias order, or null if the store holds no key.
     * KeyStore does not define that order, so with several keys the choice is not fixed.
     */
    private static String findKeyAlias(KeyStore keyStore) throws GeneralSecurityException
    {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias))
            {
                return alias;
            }
        }
        return null;
    }

    /**
     * Keeps null as null, so callers can tell a missing password from an empty one.
     */
    private static char[] toChars(String password)
    {
        return password == null ? null : password.toCharArray();
    }
}
