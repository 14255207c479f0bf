/*
 * Keeps one CellKeyPerformanceIndicator per KPI name in a map, creating it on the first report. It
 * records each finished call into that indicator. The map is bounded by pruning the least recently
 * executed entries, and all map access is synchronized on the map.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellKPIProfiler {

	
	private Map<String,CellKeyPerformanceIndicator> usageMap = new HashMap<String, CellKeyPerformanceIndicator>();
	
	public void reportUsage(String kpiName,long timeStamp ){
		CellKeyPerformanceIndicator counter =null;
		// Lookup and creation happen under the map lock. The timing update happens outside it,
		// because the indicator guards its own fields with its own lock.
		synchronized (usageMap) {
			if(usageMap.containsKey(kpiName)){
				counter =usageMap.get(kpiName);
			}else {
				counter = new CellKeyPerformanceIndicator(kpiName);
				usageMap.put(kpiName, counter);
			}
		}
		counter.onExecutionFinished(timeStamp);
		synchronized (usageMap) {
			// Once the map holds more than 150 names, only the 100 most recent are kept. For
			// example, with 151 entries, indices 100 to 150 of the sorted list are removed, which
			// is 51 entries.
			if(usageMap.size() > 150){
				releaseOldEntries();
			}
		}
	}
	
	private void releaseOldEntries(){
		List<CellKeyPerformanceIndicator> cachedStatements = new ArrayList<CellKeyPerformanceIndicator>();
		cachedStatements.addAll(usageMap.values());
		// Sorts by lastExecutionTime in descending order, so the newest entries come first and the
		// oldest are removed.
		Collections.sort(cachedStatements, new Comparator<CellKeyPerformanceIndicator>() {
			@Override
			public int compare(CellKeyPerformanceIndicator arg0, CellKeyPerformanceIndicator arg1) {
				if (arg0.getLastExecutionTime() < arg1.getLastExecutionTime()) {
					return 1;
				}
				if (arg0.getLastExecutionTime() > arg1.getLastExecutionTime()) {
					return -1;
				}
				return 0;
			}
		});
		for(int i=100; i<cachedStatements.size(); i++){
			CellKeyPerformanceIndicator oldStatement = cachedStatements.get(i);
			usageMap.remove(oldStatement.getKpiName());
		}
	}
	
	/**
	 * Returns a new list, but the indicators in it are the live ones, so later reports still
	 * change them.
	 */
	public List<CellKeyPerformanceIndicator> getKpiUsage() throws EpiBaseException{
		List<CellKeyPerformanceIndicator> usage = new ArrayList<CellKeyPerformanceIndicator>();
		synchronized (usageMap) {
			usage.addAll(usageMap.values());
		}
		return usage;
	}

	
}
