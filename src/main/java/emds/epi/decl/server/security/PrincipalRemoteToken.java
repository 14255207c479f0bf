package emds.epi.decl.server.security;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serializable, signed description of a logged on principal. It is handed to another cluster
 * node (for example within a cluster command), which checks the signature and impersonates the
 * principal with {@link SecurityContext#assignUserPrincipal(PrincipalRemoteToken)}.
 */
public class PrincipalRemoteToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** System property giving the key the tokens are signed with (same on all nodes); without it each JVM signs with a random key of its own. */
    public static final String KEY_PROPERTY = "emds.security.token.key";

    private static final String DEFAULT_KEY = new BigInteger(256, new SecureRandom()).toString(Character.MAX_RADIX);

    private final String userReference;

    private final String shortUserId;

    private final String userName;

    private final String scenarioIdentifier;

    private final TreeSet<String> roles;

    private final boolean server;

    private final long issuedAt;

    private final String signature;

    /**
     * Creates the signed token of a user.
     */
    public PrincipalRemoteToken(String userReference, String shortUserId, String userName, String scenarioIdentifier,
        Set<String> roles)
    {
        this(userReference, shortUserId, userName, scenarioIdentifier, roles, false);
    }

    private PrincipalRemoteToken(String userReference, String shortUserId, String userName, String scenarioIdentifier,
        Set<String> roles, boolean server)
    {
        this.userReference = userReference;
        this.shortUserId = shortUserId;
        this.userName = userName;
        this.scenarioIdentifier = scenarioIdentifier;
        this.roles = roles == null ? new TreeSet<String>() : new TreeSet<String>(roles);
        this.server = server;
        this.issuedAt = System.currentTimeMillis();
        this.signature = computeSignature();
    }

    /**
     * Creates the token of the server impersonation principal.
     */
    public static PrincipalRemoteToken createServerToken()
    {
        return new PrincipalRemoteToken("SYSTEM", "SYSTEM", "Server", null, null, true);
    }

    public String getUserReference()
    {
        return userReference;
    }

    public String getShortUserId()
    {
        return shortUserId;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getScenarioIdentifier()
    {
        return scenarioIdentifier;
    }

    public Set<String> getRoles()
    {
        return Collections.unmodifiableSet(roles);
    }

    /**
     * Returns true if the token stands for the server impersonation principal.
     */
    public boolean isServer()
    {
        return server;
    }

    public long getIssuedAt()
    {
        return issuedAt;
    }

    /**
     * Returns true if the token was signed with the key of this node and not changed since.
     */
    public boolean isValid()
    {
        if (signature == null)
        {
            return false;
        }
        return MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
            computeSignature().getBytes(StandardCharsets.UTF_8));
    }

    private String computeSignature()
    {
        StringBuilder data = new StringBuilder();
        data.append(userReference).append('\n').append(shortUserId).append('\n').append(userName).append('\n');
        data.append(scenarioIdentifier).append('\n').append(server).append('\n').append(issuedAt);
        for (String role : roles)
        {
            data.append('\n').append(role);
        }
        try
        {
            String key = System.getProperty(KEY_PROPERTY, DEFAULT_KEY);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("HmacSHA256 not available", e);
        }
    }
}
