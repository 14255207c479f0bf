/*
 * Runs the external gpg program to sign, clear-sign, sign and encrypt, encrypt or decrypt a
 * message. Each operation writes the message to a temp file and runs gpg on it, feeding any
 * passphrase through stdin. An AsyncMessageReader builds the result from gpg's stdout while an
 * AsyncTextReader collects stderr. An operation succeeds only when gpg ran and exited with code 0,
 * and the exit code and stderr text stay on the instance until the next call. A message reader
 * must be set before each operation, a fresh one each time since a Thread starts only once, and
 * the caller keeps it to fetch the result.
 */
package emds.util.process;

import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Logger;

/**
 * GnuPG.java
 *
 */
public class GnuPG {

    public static Logger logger =  Logger.getLogger("emds.runtime");

    private String gnuPGCommand = null;

    /**
     * Default executable path, which setGnuPGCommand replaces.
     */
    private String gnuExecutable = "C:/Programme/GNU/GnuPG/gpg";

    /**
     * --batch avoids interactive prompts, --armor gives ASCII output, and --output - sends the
     * result to stdout, where the message reader picks it up.
     */
    private String gnuStdArguments = " --batch --armor --output -";

    /**
     * Das GnuPG Home Verzeichnis (optional)
     */
    private String keyStoreHome = null;

    private File tmpFile;

    /**
     * Stays -1 until a run reaches exitValue; a later call that fails before that point keeps the
     * previous value.
     */
    private int gpg_exitCode = -1;
    private String gpg_err;

    /**
     * Supplied by the caller and used as is, while stdErrReader is replaced on every run.
     */
    private AsyncMessageReader stdInReader;
    private AsyncTextReader stdErrReader;

    private MessageSerializer serializer;

    /**
     * Konstruktor
     */
    public GnuPG() {
        makeGnuCommand();
        stdErrReader = new AsyncTextReader();
    }

    private void makeGnuCommand() {
        // Rebuilt from scratch whenever the executable or the home changes; with home /k the
        // command is the quoted executable, then --home "/k", then the standard arguments.
        gnuPGCommand = QUOTE + gnuExecutable + QUOTE;
        if (keyStoreHome != null) {
            gnuPGCommand += " --home " + QUOTE + keyStoreHome + QUOTE;
        }
        gnuPGCommand += gnuStdArguments;
    }

    /**
     * Specifies a specific GnuPG home (Optional)
     * @param keyStoreHome
     */
    public void setKeyStoreHome(String keyStoreHome) {
        this.keyStoreHome = keyStoreHome;
        makeGnuCommand();
    }

    /**
     * Specifies the reader which creates the message from the GnuPG output
     * @param stdInReader
     */
    public void setMessageReader(AsyncMessageReader stdInReader) {
        this.stdInReader = stdInReader;
    }

    /**
     * Specifies the serializer which writes the message into the temp file
     * @param serializer
     */
    public void setMessageWriter(MessageSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Replaces only the executable path; makeGnuCommand adds the home and the standard arguments
     * back.
     */
    public void setGnuPGCommand(String gnuPGCommand) {
        this.gnuExecutable = gnuPGCommand;
        makeGnuCommand();
    }

    public boolean sign(Message message, String passPhrase) {
        boolean success = createTempFile(message);
        if (success) {
            // The passphrase reaches gpg through stdin via --passphrase-fd 0, so it is not part of
            // the command line that gets logged.
            success = runGnuPG("--passphrase-fd 0 --sign " + QUOTE + tmpFile.getAbsolutePath() + QUOTE, passPhrase);
            // The temp file is deleted whether or not gpg succeeded; a true from runGnuPG only
            // means the process finished, so the exit code decides the final result.
            tmpFile.delete();
            if (success && gpg_exitCode != 0) {
                success = false;
            }
        }
        return success;
    }

    public boolean clearSign(Message message, String passPhrase) {
        boolean success = createTempFile(message);
        if (success) {
            success = runGnuPG("--passphrase-fd 0 --clearsign " + QUOTE + tmpFile.getAbsolutePath() + QUOTE, passPhrase);
            tmpFile.delete();
            if (success && gpg_exitCode != 0) {
                success = false;
            }
        }
        return success;
    }

    public boolean signAndEncrypt(Message message, String keyID, String passPhrase) {
        String recipient = quoteArgument(keyID);
        // quoteArgument returns null for a key ID that contains a double quote, and the operation
        // then fails before any file is written.
        if (recipient == null) {
            gpg_err = "Invalid key ID " + keyID;
            return false;
        }
        boolean success = createTempFile(message);
        if (success) {
            success = runGnuPG("-r " + recipient + " --passphrase-fd 0 -se " + QUOTE + tmpFile.getAbsolutePath() + QUOTE, passPhrase);
            tmpFile.delete();
            if (success && gpg_exitCode != 0) {
                success = false;
            }
        }
        return success;
    }

    public boolean encrypt(Message message, String keyID) {
        String recipient = quoteArgument(keyID);
        if (recipient == null) {
            gpg_err = "Invalid key ID " + keyID;
            return false;
        }
        boolean success = createTempFile(message);
        if (success) {
            // Encryption passes null as input, so nothing is written to gpg's stdin.
            success = runGnuPG("-r " + recipient + " --encrypt " + QUOTE + tmpFile.getAbsolutePath() + QUOTE, null);
            tmpFile.delete();
            if (success && gpg_exitCode != 0) {
                success = false;
            }
        }
        return success;
    }

    public boolean decrypt(Message message, String passPhrase) {
        boolean success = createTempFile(message);
        if (success) {
            success = runGnuPG("--passphrase-fd 0 --decrypt " + QUOTE + tmpFile.getAbsolutePath() + QUOTE, passPhrase);
            tmpFile.delete();
            if (success && gpg_exitCode != 0) {
                success = false;
            }
        }
        return success;
    }

    public String getErrorString() {
        return gpg_err;
    }

    /**
     * Exit-Code beim Ausfuehren von Gnu
     *
     * @return gpg_exitCode
     */
    public int getExitCode() {
        return gpg_exitCode;
    }

    /**
     * Fuehrt GnuPG aus
     *
     * @param commandArgs zusaetzliche Aufrufoptionen
     * @param inputStr Eingabe fuer stdin oder null
     * @return true, wenn GnuPG ausgefuehrt wurde
     */
    private boolean runGnuPG(String commandArgs, String inputStr) {
        Process p;
        BufferedWriter out;
        String fullCommand = gnuPGCommand + " " + commandArgs;
        logger.info(fullCommand);
        try {
            p = Runtime.getRuntime().exec(CommandLine.parseCommandLine(fullCommand));
        } catch (IOException io) {
            gpg_err = "io Error" + io.getMessage();
            return false;
        }

        // The caller's reader consumes stdout and a new text reader consumes stderr. Both start
        // before the passphrase is written, so neither pipe can fill up and block gpg.
        stdInReader.setInputStream(p.getInputStream());
        stdErrReader = new AsyncTextReader();
        stdErrReader.setInputStream(p.getErrorStream());

        stdInReader.start();
        stdErrReader.start();

        if (inputStr != null) {
            out = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
            try {
                out.write(inputStr);
                // Closing stdin after the passphrase marks the end of input for gpg.
                out.close();
            } catch (IOException io) {
                gpg_err = "io Error" + io.getMessage();
                return false;
            }
        }

        try {
            // The readers are joined after the process exits, so their results are complete before
            // stderr is read below.
            p.waitFor();
            stdInReader.finish();
            stdErrReader.finish();
        } catch (InterruptedException i) {
            gpg_err = LocalizedStringRepository.get("description.error_") + i.getMessage();
            return false;
        }

        try {
            gpg_exitCode = p.exitValue();
        } catch (IllegalThreadStateException itse) {
            // Thrown only if the process had not terminated; the exit code then keeps its previous
            // value.
            return false;
        }
        // The stderr text is stored even when the exit code is 0, so after a success
        // getErrorString can still return gpg's status output.
        gpg_err = stdErrReader.getResult();
        return true;
    }

    private boolean createTempFile(Message message) {
        OutputStream out;
        tmpFile = null;
        out = null;
        try {
            tmpFile = File.createTempFile("YGnuPG", null);
        } catch (Exception e) {
            logger.severe("Cannot create temp file " + e.getMessage());
            return false;
        }
        try {
            out = new FileOutputStream(tmpFile);
            // A configured serializer takes precedence. Otherwise a stream representation is
            // copied, and only when there is none is the DOM representation written.
            if (serializer != null) {
                serializer.serializeMessage(message, out, null);
            } else {
                StreamRepresentation stream = message.getContent(StreamRepresentation.class);
                if (stream != null) {
                    StreamHelper.copyToStream(stream.getStream(), out);
                    stream.close();
                } else {
                    DOMRepresentation dom = message.getContent(DOMRepresentation.class);
                    XMLHelper.writeNode(out, dom.getDocument());
                    dom.close();
                }
            }
            out.close();
        } catch (Exception e) {
            // A partly written file is removed before the failure is reported.
            tmpFile.delete();
            logger.severe("Cannot write temp file " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Quotes a value so that it is passed to GnuPG as a single argument
     *
     * @param value the argument value
     * @return the quoted value, or null if it contains a quote character
     */
    private static String quoteArgument(String value) {
        // String.valueOf turns a null key ID into the text null, which is then quoted like any
        // other value; ABC becomes "ABC".
        String text = String.valueOf(value);
        if (text.indexOf(QUOTE) >= 0) {
            return null;
        }
        return QUOTE + text + QUOTE;
    }

    static final String QUOTE = "\"";
}
