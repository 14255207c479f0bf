package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password that is stored in reversibly encrypted form. The encrypted form is the marker
 * {@value #ENCRYPTED_PREFIX} followed by the Base64 of a random IV and the AES/CBC cipher text of
 * the UTF-8 password, with the project key. A value without the marker counts as plain text:
 * encrypting an encrypted value leaves it as is, and "decrypting" a plain value returns it.
 */
public class TwoWayPassword implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Marker that starts every encrypted value. */
    public static final String ENCRYPTED_PREFIX = "{AES}";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private static final String PROJECT_KEY = "emds.epi.TwoWayPassword.key";

    private static final SecureRandom random = new SecureRandom();

    /** The password in plain text; null if none. */
    private final String password;

    /** The encrypted form the password was created from, kept so that it stays as it is. */
    private final String encryptedPassword;

    private TwoWayPassword(String password, String encryptedPassword)
    {
        this.password = password;
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Creates the password from its plain text. An already encrypted value is taken as encrypted
     * data.
     */
    public static TwoWayPassword createFromData(String password)
    {
        if (isEncryptedValue(password))
        {
            return createFromEncryptedData(password);
        }
        return new TwoWayPassword(password, null);
    }

    /**
     * Creates the password from its encrypted form. A value without the marker is taken as plain
     * text.
     *
     * @throws SecurityException if the value carries the marker but cannot be decrypted
     */
    public static TwoWayPassword createFromEncryptedData(String encrypted)
    {
        if (!isEncryptedValue(encrypted))
        {
            return new TwoWayPassword(encrypted, null);
        }
        return new TwoWayPassword(decrypt(encrypted), encrypted);
    }

    /**
     * Returns true if the value is in the encrypted form of this class.
     */
    public static boolean isEncryptedValue(String value)
    {
        return value != null && value.startsWith(ENCRYPTED_PREFIX);
    }

    /**
     * Returns the password in plain text.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Returns the password in encrypted form (null for a null password).
     *
     * @throws EpiBaseException if the encryption fails
     */
    public String getEncryptedPassword() throws EpiBaseException
    {
        if (encryptedPassword != null)
        {
            return encryptedPassword;
        }
        if (password == null)
        {
            return null;
        }
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, projectKey(), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, data, IV_LENGTH, cipherText.length);
            return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new TechnicalException("Failed to encrypt password", e, false);
        }
    }

    private static String decrypt(String encrypted)
    {
        try
        {
            byte[] data = Base64.getDecoder().decode(encrypted.substring(ENCRYPTED_PREFIX.length()));
            if (data.length <= IV_LENGTH)
            {
                throw new SecurityException("Encrypted password is too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, projectKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new SecurityException("Failed to decrypt password", e);
        }
    }

    private static SecretKeySpec projectKey() throws GeneralSecurityException
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(PROJECT_KEY.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    @Override
    public String toString()
    {
        return "TwoWayPassword[****]";
    }
}
