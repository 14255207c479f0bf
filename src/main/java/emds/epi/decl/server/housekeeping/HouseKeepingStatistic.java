/*
 * Records timing and record counts for one housekeeping action and an optional tree of child
 * actions, and renders them as indented text. A caller calls start(), does the work, then calls
 * end() or end(records). addChild() creates child statistics that are already started, and the
 * caller must end them. printStatistic() walks the tree recursively, using the derived duration
 * and throughput.
 */
package emds.epi.decl.server.housekeeping;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Information about duration and value for performed housekeeping action. Information can be printed via {@link #printStatistic()} after calling {@link #end()}
 * 
 */
public class HouseKeepingStatistic {

  /**
   * Both times stay 0 until start() and end() set them, so the duration read before end() comes
   * out negative.
   */
  private long startTimeMillis = 0;

  private long endTimeMillis = 0;

  private long records;

  private String description;

  /**
   * Created lazily by addChild(); null means no children, which printStatistic() checks.
   */
  private List<HouseKeepingStatistic> child;

  /**
   * Per-instance formatter for the start and end times in printed output.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");

  public HouseKeepingStatistic() {
  }

  /**
   * called from executing thread
   */
  public void start() {
    startTimeMillis = System.currentTimeMillis();
  }

  /**
   * called from executing thread, but after {@link #start()}
   */
  public void end(long aRecords) {
    endTimeMillis = System.currentTimeMillis();
    records = aRecords;
  }

  public void end() {
    endTimeMillis = System.currentTimeMillis();
  }

  public void setDescription(String aDescription) {
    description = aDescription;

  }

  public String getDescription() {
    return description;
  }

  public void setRecords(long aRecords) {
    records = aRecords;
  }

  public long getRecords() {
    return records;
  }

  /**
   * @return duration in seconds
   */
  public double getDuration() {
    // Millisecond difference as seconds: start 1000 and end 3500 give 2.5.
    return (endTimeMillis - startTimeMillis)/1000d;
  }

  /**
   * records / sec
   * 
   * @return -1 if records not greater 0
   */
  public double getRecordsPerSecond() {
    if (records <= 0)
      return -1;
    // With 500 records over 2.5 s the result is 200; a zero duration with positive records gives
    // infinity under double division.
    final double d = records/getDuration();
    return d;
  }

  /**
   * Create a new Statistic for this runner
   * 
   * @return the started child statistic
   */

  public HouseKeepingStatistic addChild(String aDescription) {
    if (child == null)
      child = new ArrayList<HouseKeepingStatistic>();

    HouseKeepingStatistic childStatistic = new HouseKeepingStatistic();
    child.add(childStatistic);
    // The child is started here but not ended; the caller must call end on the returned object.
    childStatistic.start();
    childStatistic.setDescription(aDescription);
    return childStatistic;
  }

  public long getStartTimeMillis() {
    return startTimeMillis;
  }

  public long getEndTimeMillis() {
    return endTimeMillis;
  }

  public String printStatistic() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("\n");
    printStatistic("", buffer);
    buffer.append("\n");
    return buffer.toString();
  }

  /**
   * Each level of children adds two spaces to ident, so the nesting shows as indentation.
   */
  private void printStatistic(String ident, StringBuffer aBuffer) {
    aBuffer.append(ident + "Description: " + description);
    aBuffer.append("\n");

    aBuffer.append(ident + "Starttime:   " + dateFormat.format(new Date(getStartTimeMillis())));
    aBuffer.append("\n");
    aBuffer.append(ident + "Endtime:     " + dateFormat.format(new Date(getEndTimeMillis())));
    aBuffer.append("\n");
    aBuffer.append(ident + "Duration:    " + getDuration() + " s");
    aBuffer.append("\n");
    aBuffer.append(ident + "Records:     " + getRecords());
    aBuffer.append("\n");
    aBuffer.append(ident + "Rec/Sec:     " + getRecordsPerSecond());
    aBuffer.append("\n");
    if (child != null) {
      for (HouseKeepingStatistic record : child) {
        record.printStatistic(ident + "  ", aBuffer);
        aBuffer.append("\n");
      }
    }
  }

}
