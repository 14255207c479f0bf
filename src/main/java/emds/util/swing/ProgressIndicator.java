package emds.util.swing;

/**
 * This interface makes possible to receive the progress and message events
 * from such tasks as report, import/export, etc.
*/
public interface ProgressIndicator
{
  /** In progress. */
  public static final int PROGRESS_RUNNING = 0;

  /** Completed successful. */
  public static final int PROGRESS_OK = 1;

  /** Completed with warnings. */
  public static final int PROGRESS_WARN = 2;

  /** Completed with error/. */
  public static final int PROGRESS_ERROR = 3;

  /** This method is called on start of the progress.
   *  @param title title of the progress.
   */
  public void onProgressStart(String title);

  /** This method is called on end of the progress.
   *  @param severity status code. One of {@link #PROGRESS_RUNNING},
   *    {@link #PROGRESS_OK}, {@link #PROGRESS_WARN}, {@link #PROGRESS_ERROR}. 
   */
  public void onProgressEnd(int severity);

  /** This method is called for each message.
   *  @param severity status code. One of {@link #PROGRESS_RUNNING},
   *    {@link #PROGRESS_OK}, {@link #PROGRESS_WARN}, {@link #PROGRESS_ERROR}. 
   *  @param msg message text.
   */
  public void onMessage(int severity, String msg);

}
