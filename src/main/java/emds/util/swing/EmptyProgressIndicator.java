package emds.util.swing;

/**
  * This is an simple replacement for the {@link emds.util.swing.ProgressIndicator}
  * interface when progress information are not required.
  */
public class EmptyProgressIndicator
  implements ProgressIndicator
{
  /**
   * All callbacks do nothing, so callers can pass this instead of null and skip null checks.
   */
  @Override
  public void onProgressStart(String text)
  {
  }


  @Override
  public void onProgressEnd(int state)
  {
  }


  @Override
  public void onMessage(int state, String text)
  {
  }

}
