package emds.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a helper class, to provide some state information, When starting a process.
 * 
 */
public class Histogramm 
{
	private static Logger logger = Logger.getLogger("emds.runtime");

	private Map<String, HistogrammInfo> info = new HashMap<String, HistogrammInfo>();
	
	static final String SIZED_STRING = "                    ";
	
	/**
	 * Count and total duration of the entries of one category.
	 */
	private class HistogrammInfo
	{
		/**
		 * The number of how many times a duration has been registered.
		 */
		long counter;

		/**
		 * Register a duration for this category.
		 */
		public void registerDuration(long duration)
		{
			this.counter = this.counter + 1;
			this.duration = this.duration + duration;
		}

		/**
		 * Sum of all registered durations.
		 */
		long duration;
	}
	
	public synchronized void registerDuration(String category, long duration)
	{
		HistogrammInfo data = info.get(category);
		if(data == null)
		{
			data = new HistogrammInfo();
			info.put(category, data);
		}
		data.registerDuration(duration);
		
		// Printing is throttled inside, so calling it on every registration costs little.
		privateSyncTable();
	}
	
	/**
	 * Make the string to exactly match the provided size.
	 * 
	 * @param value
	 * @param size
	 * @return	Value, with exactly length size chars. Max value chars, too.
	 */
	private String makeFixed(String value, int size)
	{
		StringBuilder buff = new StringBuilder();
		buff.append(value);
		while(buff.length()<size)
		{
			// Pads two spaces at a time. The substring trims any overshoot and cuts longer values,
			// so a 35-char category shows only its first 30 chars.
			buff.append("  ");
		}
		
		return buff.substring(0, size);
	}
	
	private long lastPrintTime = 0;

	/**
	 * Log the distribution table, at most once every two seconds.
	 * 
	 */
	public synchronized void privateSyncTable()
	{
		// The timestamp is updated even when INFO is disabled, so the check runs at most once
		// every two seconds either way.
		if(System.currentTimeMillis()-this.lastPrintTime < 2000)
		{
			return;
		}
		this.lastPrintTime = System.currentTimeMillis();
		
		if(!logger.isLoggable(Level.INFO))
		{
			return;
		}
		
		StringBuilder data = new StringBuilder();
		
		data.append("Distribution of items\n");
		data.append("------------------------------------------------------\n");

		// HashMap order is unspecified, so the row order can differ between logs.
		for(Map.Entry<String, HistogrammInfo> datas:this.info.entrySet())
		{
			HistogrammInfo hist = datas.getValue();
			data.append("| ");
			data.append(makeFixed(datas.getKey(), 30));
			data.append(" | ");
			data.append(makeFixed(Long.toString(hist.counter), 20));
			data.append(" | ");
			data.append(makeFixed(Long.toString(hist.duration), 20));
			data.append(" | ");
			// The average per entry. Every stored category has counter at least 1, so this never
			// divides by zero.
			data.append(makeFixed(Double.toString((double)hist.duration/(double)hist.counter), 20));
			data.append(" |\n");
		}

		logger.log(Level.INFO, data.toString());
	}
}
