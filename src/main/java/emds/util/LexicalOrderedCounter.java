package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;

import java.text.DecimalFormat;

/**
 * This class returns a lexicographic ordered value.
 * The value is a combination of a sequence number, obtained from the identity service,
 * and a counter with a fixed number of digits.
 * 
 * This class also can return a name prefix, if the application wants to make it more
 * complex.
 * 
 */
public class LexicalOrderedCounter 
{

	private static final long NEED_HIGH_VALUE = -1; // Initialization value, if the hiValue has not yet been set.
	
	private DecimalFormat formatMillis = null;
	private DecimalFormat formatCounter = null;
	
	private long hiValue = NEED_HIGH_VALUE;		// forces a new sequence number on the next call
	private long loValue = 0; // Counts up, until a new hiValue is needed.
	private long maxLowValue = 0; // Depends on the given number of digits.
	private String prefix = ""; // Another prefix, if the application wants to add a prefix string.
	
	/**
	 * Initialize this class.
	 * 
	 * @param prefix
	 * @param decimalFormatPrefix
	 * @param counterSize
	 */
	public LexicalOrderedCounter(String prefix, String decimalFormatPrefix, int counterSize)
	{
		this.prefix = prefix;
		
		// Sizes below 1 are raised to 1, which gives low values 1..8 per high value.
		if(counterSize<1)
		{
			counterSize = 1;
		}
		
		StringBuffer data = new StringBuffer();
		while(counterSize>0)
		{
			data.append("0");
			counterSize --;
			// maxLowValue becomes the largest number with counterSize digits, so 3 digits give
			// 999.
			this.maxLowValue = this.maxLowValue*10+9;
		}
		
		this.formatMillis = new DecimalFormat(decimalFormatPrefix);
		this.formatCounter = new DecimalFormat(data.toString());
	}

	/**
	 * Initialize this class.
	 * 
	 * @param counterSize
	 */
	public LexicalOrderedCounter(int counterSize)
	{
		// Prefix "1" and an 18-digit zero-padded high value keep the strings the same length, so
		// lexical order follows numeric order.
		this("1", "000000000000000000", counterSize);
	}
	
	/**
	 * Return the next value, which is lexicographic ordered.
	 * 
	 * @return lexicographic ordered value
	 */
	public synchronized String nextValue() throws EpiBaseException
	{
		this.loValue++;
		
		// With 3 digits the first high value covers 001..998. Reaching 999 resets to 000 and
		// fetches a new high value.
		if(this.loValue >= this.maxLowValue)
		{
			// Low value has been used up. Now we force the use of a new hiValue.
			hiValue = NEED_HIGH_VALUE;
			this.loValue = 0;
		}
		
		if(hiValue == NEED_HIGH_VALUE)
		{
			// If this call throws, hiValue stays unset, so the next call asks the service again.
			IdentityService sequenceService = (IdentityService) ServiceRegistry
				.getServiceInstance("IdentityService", IdentityService.class);
			
			// Get a new sequence number, which will be the hi value.
			this.hiValue = sequenceService.getStrategy("SEQUENCE").getLongIdentifier("LexicographicOrderCounter");
		}

		// For example, prefix "1", high value 42, 3 digits and low value 7 give
		// "1000000000000000042/007".
		return this.prefix+this.formatMillis.format(hiValue)+"/"+this.formatCounter.format(this.loValue);
	}
	
}
