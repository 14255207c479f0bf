/*
 * Tests for the security service inside a started test server. security() starts TestServer,
 * impersonates the server and fetches SecurityService from the registry; the tests that need the
 * service call it. The credentials web, client and ca, the group Operators and the certificate
 * chains client, server, rogue, ca and expired come from TestCredentials. The tests cover password
 * and PKCS#12 credentials, certificate lookups and chain checks, server users and serialized
 * tokens, the token key property, and the X.509 handler against a trust store. System properties
 * set by a test are cleared in finally blocks so they do not leak into other tests in the same
 * JVM.
 */
package emds.epi.impl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.PrincipalRemoteToken;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.serverstate.TestServer;
import emds.util.ssl.CheckUserIsConfiguredInScenario;
import emds.util.ssl.CertificateCheckException;
import emds.util.ssl.PKCS12Helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Credentials of a deployed scenario with password and PKCS#12 authentication, the security service's lookups,
 * PKCS12Helper and the X509AuthenticationHandler.
 */
public class SecurityServiceTest
{
    /**
     * Starting the server and impersonating the server come before the registry lookup by the name
     * "SecurityService".
     */
    private static SecurityService security()
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        return ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
    }

    @Test
    public void scenarioCredentialsPasswordAndPkcs12() throws Exception
    {
        // scenario() supplies the id of the scenario that holds the test credentials; here it is
        // called before security().
        String sid = TestCredentials.scenario();
        SecurityService security = security();
        NamedReference<Credential> web = new NamedReference<Credential>(sid, "web");
        assertEquals("Web user", security.lookupCredential(web).getName());
        PasswordAuthentication password = (PasswordAuthentication) security.getAuthenticationData(
            AuthenticationType.PASSWORD, web);
        assertEquals("alice", password.getUserName());
        assertEquals("secret", password.getPassword());
        // The authentication data returns both the plain password and an encrypted form marked
        // with TwoWayPassword.ENCRYPTED_PREFIX.
        assertTrue(password.getEncryptedPassword().startsWith(TwoWayPassword.ENCRYPTED_PREFIX));
        // An unknown credential name gives null rather than an exception. Asking web, a password
        // credential, for PKCS#12 data also gives null.
        assertNull(security.lookupCredential(new NamedReference<Credential>(sid, "nobody")));
        assertNull(security.getAuthenticationData(AuthenticationType.PKCS12_KEYPAIR, web));
        // The test scenario has three credentials, while an unknown scenario id throws
        // OrchestraSecurityException instead of returning an empty list.
        assertEquals(3, security.getCredentials(sid).size());
        assertThrows(OrchestraSecurityException.class, () -> security.getCredentials("no-such-scenario"));

        // PKCS#12 key pair: certificate and key; a wrong store password and a credential without key pair refused
        NamedReference<Credential> client = new NamedReference<Credential>(sid, "client");
        // For client, the key pair yields the certificate with subject CN=client and a private
        // key; loading the same data for web throws TechnicalException.
        PKCS12Authentication pkcs12 = PKCS12Helper.loadPKCS12Data(client);
        X509Certificate certificate = PKCS12Helper.getCertitificate(pkcs12);
        assertEquals("CN=client", certificate.getSubjectX500Principal().getName());
        assertTrue(PKCS12Helper.getCertitificateKey(pkcs12) instanceof PrivateKey);
        assertThrows(TechnicalException.class, () -> PKCS12Helper.loadPKCS12Data(web));
        PKCS12Authentication wrong = TestCredentials.pkcs12("client");
        // pkcs12 returns a separate authentication object, so a wrong store password changes only
        // this copy and makes certificate extraction fail.
        wrong.setPasswordStore("wrong");
        assertThrows(TechnicalException.class, () -> PKCS12Helper.getCertitificate(wrong));

        // certificate lookups: by key pair, and the CA credential authenticates chains it signed only
        assertEquals(client, security.findIdentifierByCredential(AuthenticationType.PKCS12_KEYPAIR, sid, certificate));
        // ca accepts a client-certificate chain only when its certificates were signed by the CA:
        // server passes and rogue fails.
        NamedReference<Credential> ca = new NamedReference<Credential>(sid, "ca");
        X509Certificate[] serverChain = TestCredentials.chain("server").toArray(new X509Certificate[0]);
        assertTrue(security.checkAuthentication(ca, AuthenticationType.CLIENT_CERTIFICATE, serverChain));
        assertFalse(security.checkAuthentication(ca, AuthenticationType.CLIENT_CERTIFICATE,
            TestCredentials.chain("rogue").toArray(new X509Certificate[0])));

        // users and groups by name
        assertEquals(web, ((SecurityServiceImpl.ScenarioPrincipal) security.findUserByName(sid, "Web user")).getReference());
        // Operators is found as a group principal, while findGroupByName returns null for the user
        // name "Web user".
        assertTrue(((SecurityServiceImpl.ScenarioPrincipal) security.findPrincialByName(sid, "Operators")).isGroup());
        assertNull(security.findGroupByName(sid, "Web user"));
    }

    @Test
    public void forgedChainWithTheCaCertificateIsNotAuthenticated() throws Exception
    {
        NamedReference<Credential> ca = new NamedReference<Credential>(TestCredentials.scenario(), "ca");
        // The rogue certificate comes first, followed by the genuine CA certificate; holding the
        // CA certificate is not enough, and the check returns false.
        X509Certificate[] forged = { TestCredentials.chain("rogue").get(0), TestCredentials.chain("ca").get(0) };
        assertFalse(security().checkAuthentication(ca, AuthenticationType.CLIENT_CERTIFICATE, forged));
    }

    @Test
    public void serverUsersAndSecurityToken() throws Exception
    {
        SecurityService security = security();
        // Server users have an empty scenario id in their reference; the admin user's password is
        // "admin".
        Credential admin = security.lookupCredential(new NamedReference<Credential>("", "admin"));
        assertEquals("admin", ((PasswordAuthentication) admin.getAuthentication("Password")).getPassword());
        // The token is Base64 text of a Java-serialized PrincipalRemoteToken, which the lines
        // below decode and deserialize.
        String token = security.getSecurityToken(((SecurityServiceImpl) security).authenticate("admin", "admin"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(token))))
        {
            PrincipalRemoteToken remote = (PrincipalRemoteToken) in.readObject();
            assertTrue(remote.isValid());
            // The user reference is scenario id, colon, name; for a server user the scenario id is
            // empty, giving ":admin".
            assertEquals(":admin", remote.getUserReference());
        }
        assertThrows(OrchestraSecurityException.class, () -> security.getSecurityToken(null));
    }

    @Test
    public void remoteTokenWithoutKeyPropertyIsNotSignedWithAKnownKey()
    {
        // The token is created while KEY_PROPERTY is unset.
        PrincipalRemoteToken token = PrincipalRemoteToken.createServerToken();
        // With the property set, the old token fails and a new token passes. After the property is
        // cleared, the old token passes again, so validity depends on the key in effect when
        // isValid runs.
        System.setProperty(PrincipalRemoteToken.KEY_PROPERTY, "emds.orchestra.principal.token");
        try
        {
            assertFalse(token.isValid());
            assertTrue(PrincipalRemoteToken.createServerToken().isValid());
        }
        finally
        {
            System.clearProperty(PrincipalRemoteToken.KEY_PROPERTY);
        }
        assertTrue(token.isValid());
    }

    @Test
    public void x509HandlerFindsCredentialAndChecksTrustStore() throws Exception
    {
        String sid = TestCredentials.scenario();
        // The authenticator registered as "Client-Certificate" is the X.509 handler.
        X509AuthenticationHandler handler = (X509AuthenticationHandler) security().getAuthenticator("Client-Certificate");
        List<X509Certificate> client = TestCredentials.chain("client");
        List<X509Certificate> rogue = TestCredentials.chain("rogue");
        // The client certificate maps to the client credential, and rogue matches none, giving
        // null.
        assertEquals(new NamedReference<Credential>(sid, "client"), handler.findIdentifierByCredential(sid, client.get(0)));
        assertNull(handler.findIdentifierByCredential(sid, rogue.get(0)));
        // The scenario check accepts the client chain with auth type "RSA" and throws
        // CertificateCheckException for rogue.
        new CheckUserIsConfiguredInScenario(sid).check(client, "RSA");
        assertThrows(CertificateCheckException.class, () -> new CheckUserIsConfiguredInScenario(sid).check(rogue, "RSA"));

        // The standard JSSE trust store properties point at truststore.p12. isTrusted then accepts
        // client and rejects rogue and the expired certificate.
        System.setProperty("javax.net.ssl.trustStore", new File(TestCredentials.keys(), "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TestCredentials.PASS);
        try
        {
            assertTrue(handler.isTrusted(client.get(0)));
            assertFalse(handler.isTrusted(rogue.get(0)));
            assertFalse(handler.isTrusted(TestCredentials.chain("expired").get(0)));
        }
        finally
        {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
