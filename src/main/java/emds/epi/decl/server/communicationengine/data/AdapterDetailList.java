package emds.epi.decl.server.communicationengine.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Data structure to read details from an adapter. 
 *
 */

public class AdapterDetailList  {
	
	/** the data */
	private List<AdapterDetailInfo> data = new ArrayList<AdapterDetailInfo>();
	
	/** the date value formatter */
	private DateFormat format;
	
	/**
	 * Default constructor
	 */
	public AdapterDetailList() {
		// Pattern gives the time, then two spaces (one plain, one quoted), then day.month.year, in
		// the default time zone. SimpleDateFormat is not thread-safe, so date entries must not be
		// added to one list from several threads at once.
		format = new SimpleDateFormat("HH:mm:ss ' 'dd.MM.yyyy");
	}
	
	/**
	 * Convenience method for long data
	 * @param kategory the kategory
	 * @param key the key
	 * @param value the data
	 */
	public void addAdapterDetail(String kategory, String key, long value) {
		// The long is stored as its decimal string, e.g. -42 becomes "-42".
		addAdapterDetail(kategory, key, Long.toString(value));
	}
	
	/**
	 * Convenience method for date values 
	 * @param kategory the kategory
	 * @param key the key
	 * @param value the date value
	 */
	public void addAdapterDetail(String kategory, String key, Date value) {
		// The date is stored as text in the format set up in the constructor.
		addAdapterDetail(kategory, key, format.format(value));
	}

	/**
	 * Add an AdapterDetailInfo entry.
	 * @param kategory the kategory as string
	 * @param key the key for the data
	 * @param value the value
	 */
	public void addAdapterDetail(String kategory, String key, String value) {
		// Nothing is checked: null parts are kept, and the same key may be added more than once.
		// Entries keep their order of adding.
		AdapterDetailInfo add = new AdapterDetailInfo();
		add.setKategory(kategory);
		add.setKey(key);
		add.setValue(value);
		data.add(add);
	}
	

	/**
	 * add all adapter detail from detailList to this list .
	 * The adapter details from detailList are appended to the existing details in
	 * this list.
	 * 
	 * @param detailList the details to append
	 */
	public void addAll(List<AdapterDetailInfo> detailList) {
		// Appends the given entry objects themselves, in order; a null list throws
		// NullPointerException.
		data.addAll(detailList);
		
	}
	

	/**
	 * @return the data
	 */
	public  List<AdapterDetailInfo> getData() {
		// This is the internal list itself, so changes made by the caller change this object.
		return data;
	}
	

}
