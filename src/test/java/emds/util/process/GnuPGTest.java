/*
 * Runs the GnuPG wrapper against a real gpg binary, with one key pair generated into a temporary
 * home that all tests share. makeKey starts the test server, writes gpg.conf and creates the key.
 * run sets up a new GnuPG with the command path, that home and an AsyncMessageReader, applies one
 * operation, and checks both its boolean result and its exit code. text reads a result message
 * back as UTF-8. The tests chain these steps, so a message encrypted or signed in one run becomes
 * the input of a decrypt in the next.
 */
package emds.util.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.serverstate.TestServer;
import emds.util.StreamHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GnuPG signs, encrypts and decrypts messages of the message store with Debian's gpg, with a key
 * made for the test in its own GnuPG home; failures come back as false with gpg's error text.
 */
class GnuPGTest
{
    private static final String GPG = "/usr/bin/gpg";
    private static final String USER = "orders@example.org";
    private static final String PASSPHRASE = "secret";
    /**
     * Static, so one directory is created before makeKey and holds the key ring and agent state
     * for every test in the class.
     */
    @TempDir
    static Path home;

    private static void gpg(String... args) throws Exception
    {
        // Three slots come before the arguments: the gpg path, --homedir and the home path, so
        // each call works only on the test key ring.
        String[] command = new String[args.length + 3];
        command[0] = GPG;
        command[1] = "--homedir";
        command[2] = home.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stdout and stderr share one pipe; draining it before waiting keeps gpg from blocking on
        // a full pipe buffer.
        process.getInputStream().readAllBytes();
        // waitFor returns false on timeout, and the && keeps exitValue from being called on a
        // process still running, where it would throw; the joined command is the failure text.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, String.join(" ", command));
    }

    @BeforeAll
    static void makeKey() throws Exception
    {
        TestServer.start();
        // the passphrase is handed over on stdin (--passphrase-fd 0), which gpg 2 accepts in loopback mode
        Files.writeString(home.resolve("gpg.conf"), "pinentry-mode loopback\n");
        // In batch mode gpg takes the passphrase from the argument and creates a key for the user
        // id with the default algorithm and usage and no expiry.
        gpg("--batch", "--passphrase", PASSPHRASE, "--quick-gen-key", "Orders <" + USER + ">", "future-default", "default", "never");
    }

    @AfterAll
    static void stopAgent() throws Exception
    {
        // Stops the agent that gpg started for this home; the wait result is not checked, so a
        // slow shutdown does not fail the class.
        new ProcessBuilder("gpgconf", "--homedir", home.toString(), "--kill", "gpg-agent").start().waitFor(30, TimeUnit.SECONDS);
    }

    /** A GnuPG run as the program sets it up: gpg path and home are settings, the output becomes a message. */
    private static AsyncMessageReader run(Predicate<GnuPG> operation, boolean success)
    {
        SecurityContext.assignAndImpersonateServer();
        GnuPG gnuPG = new GnuPG();
        gnuPG.setGnuPGCommand(GPG);
        gnuPG.setKeyStoreHome(home.toString());
        // The reader collects the gpg output as a new message, which getResult on the returned
        // reader gives back.
        AsyncMessageReader reader = new AsyncMessageReader(QualityOfService.VOLATILE, new BinaryMessageDeSerializer(), false);
        gnuPG.setMessageReader(reader);
        // Both checks compare against the expected outcome, so a failing run is asserted the same
        // way as a successful one; gpg's error text is the message when they disagree.
        assertEquals(success, operation.test(gnuPG), gnuPG.getErrorString());
        assertEquals(success, gnuPG.getExitCode() == 0, gnuPG.getErrorString());
        return reader;
    }

    private static String text(Message message) throws Exception
    {
        StreamRepresentation content = message.getContent(StreamRepresentation.class);
        try
        {
            return new String(StreamHelper.readContent(content.getStream()), StandardCharsets.UTF_8);
        }
        finally
        {
            content.close();
        }
    }

    @Test
    void encryptDecryptAndSign() throws Exception
    {
        SecurityContext.assignAndImpersonateServer();
        Message order = BinaryMessageDeSerializer.createMessage("Order 4711".getBytes(StandardCharsets.UTF_8), null, false);

        // Encrypts to the test key's user id, which uses only the public key, so no passphrase is
        // passed.
        Message encrypted = run(g -> g.encrypt(order, USER), true).getResult();
        assertTrue(text(encrypted).startsWith("-----BEGIN PGP MESSAGE-----"));
        assertEquals("Order 4711", text(run(g -> g.decrypt(encrypted, PASSPHRASE), true).getResult()));

        Message signed = run(g -> g.sign(order, PASSPHRASE), true).getResult();
        GnuPG[] verifier = new GnuPG[1];
        // A lambda can capture only effectively final variables, so the one-slot array carries the
        // GnuPG instance built inside run out to the next check.
        assertEquals("Order 4711", text(run(g -> (verifier[0] = g).decrypt(signed, PASSPHRASE), true).getResult()));
        // gpg reports the signature check on stderr, which the wrapper keeps as its error string,
        // so a successful decrypt still leaves text there.
        assertTrue(verifier[0].getErrorString().contains("Good signature from \"Orders <" + USER + ">\""));

        Message both = run(g -> g.signAndEncrypt(order, USER, PASSPHRASE), true).getResult();
        assertEquals("Order 4711", text(run(g -> g.decrypt(both, PASSPHRASE), true).getResult()));

        // failures: an unknown recipient, data that is no OpenPGP message, a key id that would break the command line
        run(g -> g.encrypt(order, "nobody@example.org"), false);
        // The plain order is not OpenPGP data, so decrypting it must fail with a non-zero exit
        // code.
        run(g -> g.decrypt(order, PASSPHRASE), false);
        GnuPG quoted = new GnuPG();
        // No command or home is set on this instance; the test expects the refusal to come from
        // the key id check itself.
        assertFalse(quoted.encrypt(order, "x\" --yes"));
        assertTrue(quoted.getErrorString().startsWith("Invalid key ID"));
    }

    @Test
    void oneInstanceRunsTwice() throws Exception
    {
        SecurityContext.assignAndImpersonateServer();
        Message order = BinaryMessageDeSerializer.createMessage("Order 4712".getBytes(StandardCharsets.UTF_8), null, false);
        GnuPG gnuPG = new GnuPG();
        gnuPG.setGnuPGCommand(GPG);
        gnuPG.setKeyStoreHome(home.toString());
        // The same instance runs twice with a new reader each time, so any state kept from the
        // first run must not spoil the second encryption.
        for (int i = 0; i < 2; i++)
        {
            AsyncMessageReader reader = new AsyncMessageReader(QualityOfService.VOLATILE, new BinaryMessageDeSerializer(), false);
            gnuPG.setMessageReader(reader);
            assertTrue(gnuPG.encrypt(order, USER), gnuPG.getErrorString());
            assertTrue(text(reader.getResult()).startsWith("-----BEGIN PGP MESSAGE-----"));
        }
    }
}
