package emds.util.wsdl;

/**
 * Holds the fixed EMDS service namespace string.
 */
public class EMDSConstants
{

  /** The Constant EMDS_NAMESPACE. */
  public static final String EMDS_NAMESPACE = "urn:emds:service";

  /**
   * Instantiates a new eMDS constants.
   */
  public EMDSConstants() {}
}
