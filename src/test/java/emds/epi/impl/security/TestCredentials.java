/*
 * Builds the test material once per JVM. keys() runs the JDK keytool to make PKCS#12 stores in a
 * temporary folder: a CA, server and client key pairs signed by it, a self-signed rogue pair, an
 * expired pair, and a trust store holding the CA. bytes, store, chain and pkcs12 read those stores
 * with the shared password. scenario() packs credentials that use the client and trust stores, a
 * group and two landscape entries into a scenario file and deploys it through the
 * DeploymentService, caching the identifier. Both lazy initializers are synchronized and record
 * their result only after every step succeeds, so a failed run is repeated in full on the next
 * call.
 */
package emds.epi.impl.security;

import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.GlobalVariable;
import emds.epi.impl.modell.DeploymentHelper;
import emds.epi.impl.modell.FileContainer;
import emds.epi.impl.modell.MasterFormatVersion;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.epi.impl.serverstate.LicensedRuntime;
import emds.util.swing.ProgressIndicator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test support: key stores made with the JDK keytool (a CA, a server and a client key pair signed by it,
 * a self-signed rogue server, an expired certificate, a trust store with the CA) and one deployed scenario with
 * credentials, a group and landscape entries, deployed through the program's DeploymentService.
 */
public final class TestCredentials
{
    /**
     * Store password for every keytool command and every store read back here; PKCS#12 data built
     * by pkcs12() carries it as the store password.
     */
    public static final String PASS = "changeit";

    /**
     * Stays null until keys() has made all stores, so a half-built folder is never handed out.
     */
    private static File dir;

    /**
     * Identifier of the deployed scenario, set only after a deployment without ERROR entries.
     */
    private static String scenarioId;

    private TestCredentials()
    {
    }

    /** The folder of the key stores: ca, server, client, rogue, expired (.p12) and truststore.p12. */
    public static synchronized File keys() throws Exception
    {
        if (dir == null)
        {
            File d = Files.createTempDirectory("i15keys").toFile();
            // The bc:c extension marks the certificate as a CA; validity is 30 days, like the
            // certificates it signs below.
            keytool(d, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c",
                "-validity", "30", "-keystore", "ca.p12");
            // -rfc writes the certificate in PEM text form, which the following imports read.
            keytool(d, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.cer");
            // Creates truststore.p12 with the CA certificate as a trusted entry and no key pair.
            keytool(d, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", "truststore.p12");
            for (String name : new String[] { "server", "client" })
            {
                keytool(d, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-keystore",
                    name + ".p12");
                keytool(d, "-certreq", "-alias", name, "-keystore", name + ".p12", "-file", name + ".csr");
                keytool(d, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", name + ".csr", "-outfile",
                    name + ".cer", "-validity", "30", "-ext", "san=dns:localhost,ip:127.0.0.1");
                // The CA certificate goes in first, since keytool can only accept the signed reply
                // once it can build the chain from the reply to a certificate in the store.
                keytool(d, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer", "-keystore", name + ".p12");
                // Replaces the self-signed certificate of the key pair with the CA-signed one,
                // giving the chain name then CA.
                keytool(d, "-importcert", "-alias", name, "-file", name + ".cer", "-keystore", name + ".p12");
            }
            // Self-signed with the same host names as the server certificate but no CA signature,
            // so only trust checks can tell them apart.
            keytool(d, "-genkeypair", "-alias", "rogue", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore",
                "rogue.p12", "-ext", "san=dns:localhost,ip:127.0.0.1");
            // Starts ten days back with a validity of one day, so the certificate had already
            // expired nine days before the test runs.
            keytool(d, "-genkeypair", "-alias", "expired", "-keyalg", "RSA", "-dname", "CN=expired", "-startdate",
                "-10d", "-validity", "1", "-keystore", "expired.p12");
            dir = d;
        }
        return dir;
    }

    private static void keytool(File d, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        // Uses the keytool of the running JDK, found under java.home.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        // Appended to every command, so all stores are PKCS12 and share the password PASS.
        command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASS));
        // The working folder is the key folder, so the relative store and certificate file names
        // resolve there; stderr is merged into stdout.
        Process process = new ProcessBuilder(command).directory(d).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the process cannot block on a full pipe
        // and the text is at hand for the error message.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0)
        {
            // A non-zero exit code aborts key creation with keytool's output; dir then stays null.
            throw new IllegalStateException("keytool " + args[0] + " failed: " + output);
        }
    }

    public static byte[] bytes(String store) throws Exception
    {
        // Raw bytes of a store file such as client.p12; keys() is called first, so the stores
        // exist.
        return Files.readAllBytes(new File(keys(), store + ".p12").toPath());
    }

    public static KeyStore store(String store) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keys(), store + ".p12")))
        {
            // Every store is opened with the shared password.
            keyStore.load(in, PASS.toCharArray());
        }
        return keyStore;
    }

    /** The certificate chain of the key pair of the store (alias = store name). */
    public static List<X509Certificate> chain(String store) throws Exception
    {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        // Looks up the alias equal to the store name; for client this gives the client certificate
        // followed by the CA's, for rogue just the one self-signed certificate. A store whose name
        // is not the alias of a key entry, such as truststore, has no chain here and the loop
        // fails.
        for (java.security.cert.Certificate c : store(store).getCertificateChain(store))
        {
            chain.add((X509Certificate) c);
        }
        return chain;
    }

    public static PKCS12Authentication pkcs12(String store) throws Exception
    {
        PKCS12Authentication auth = new PKCS12Authentication();
        // Only the store bytes and the store password are set.
        auth.setCertificateData(bytes(store));
        auth.setPasswordStore(PASS);
        return auth;
    }

    /**
     * Deploys (once per JVM, with the licensed runtime) a scenario holding the credentials "web" (password
     * alice/secret), "client" (key pair client.p12) and "ca" (the CA certificate as PKCS#12 trust store), the group
     * "operators", the global variable "greeting" and the database entry "orchestra-db"; returns its identifier.
     */
    public static synchronized String scenario() throws Exception
    {
        // Later calls return the cached identifier without deploying again.
        if (scenarioId != null)
        {
            return scenarioId;
        }
        // Deployment here goes through the licensed runtime, which is started first.
        LicensedRuntime.start();
        // The same random value becomes the scenario's UUID and the returned identifier, so each
        // JVM deploys under a new identifier.
        String id = UUID.randomUUID().toString();
        File work = Files.createTempDirectory("i15scenario").toFile();
        StreamBasedFileSystemScenario scenario = StreamBasedFileSystemScenario.createScenario(
            new FileContainer(new File(work, "Security")), MasterFormatVersion.getRequiredScenarioFormat(),
            UUID.fromString(id));
        Credential web = scenario.create(Credential.class, "web");
        web.setName("Web user");
        PasswordAuthentication password = new PasswordAuthentication();
        password.setUserName("alice");
        password.setPassword("secret");
        web.getAuthMethods().add(password);
        scenario.store(web);
        Credential client = scenario.create(Credential.class, "client");
        client.setName("Client");
        // The client credential carries the client key pair as PKCS#12 data.
        client.getAuthMethods().add(pkcs12("client"));
        scenario.store(client);
        Credential ca = scenario.create(Credential.class, "ca");
        ca.setName("Test CA");
        // The ca credential carries the trust store, which holds the CA certificate without a
        // private key.
        ca.getAuthMethods().add(pkcs12("truststore"));
        scenario.store(ca);
        SecGroup group = scenario.create(SecGroup.class, "operators");
        group.setName("Operators");
        scenario.store(group);
        // Landscape entries are created without a reference name, unlike the credentials and the
        // group.
        GlobalVariable greeting = scenario.create(GlobalVariable.class);
        greeting.setEntryTypeName(GlobalVariable.VAR_TYPE_NAME);
        greeting.setName("greeting");
        greeting.setValue("hello");
        scenario.store(greeting);
        DatabaseEnvironmentEntry db = scenario.create(DatabaseEnvironmentEntry.class);
        db.setEntryTypeName("Database");
        db.setName("orchestra-db");
        db.setJdbcdriver("org.mariadb.jdbc.Driver");
        db.setJdbcurl("jdbc:mariadb://localhost:3306/orchestra");
        db.setUser("orchestra");
        // The database password goes through storePassword rather than a plain setter.
        db.storePassword("orchestra");
        scenario.store(db);
        File psc = new File(work, "security.psc");
        // Writes the scenario held in the container into security.psc; the progress callbacks are
        // ignored.
        DeploymentHelper.createDeploymentFile(scenario, scenario.getContainer(), psc, new ProgressIndicator()
        {
            public void onProgressStart(String title) { }
            public void onProgressEnd(int severity) { }
            public void onMessage(int severity, String msg) { }
        });
        DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
        // Deployment calls run under a token that the finally block frees, even when deployment
        // fails.
        DeploymentToken token = deployment.aquireDeploymentToken();
        try
        {
            deployment.deployScenarioCallback(token, new ByteArrayInputStream(Files.readAllBytes(psc.toPath())),
                "credentials", null);
            for (DeploymentInfo info : deployment.getDeploymentInfo(token))
            {
                // Any message of category ERROR makes the deployment count as failed; scenarioId
                // stays null, so the next call deploys again under a new identifier.
                if (info.getCategory() == DeploymentInfo.ERROR)
                {
                    throw new IllegalStateException("deployment failed: " + info);
                }
            }
        }
        finally
        {
            deployment.freeDeploymentToken(token);
        }
        scenarioId = id;
        return id;
    }
}
