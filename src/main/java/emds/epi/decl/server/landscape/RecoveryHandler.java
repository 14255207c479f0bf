/*
 * Answers, for a recovery id and application data string, one of the three TA_ outcome codes, and
 * takes the same pair to release recovery information.
 */
package emds.epi.decl.server.landscape;

public interface RecoveryHandler {

  int TA_COMMIT = 0;

  int TA_ROLLBACK = 1;

  int TA_INVALID = 2;

  int getRecoveryOption(String recoveryId, String applicationData);

  void releaseRecoveryInformation(String recoveryId, String applicationData);

}
