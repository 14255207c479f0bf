package emds.util;

/**
 * This class can create a filename, which does not exist jet.
 * The name consists of 3 parts. The first and the last are fixed strings.
 * The middle part is a sequence number, which is omitted while it is 0.
 * 
 * The idea is to set a file pattern, e.g. "test*.txt". This will result to "test.txt".
 * If 'test.txt' already exist (check with uniqueName(list)), the next one is "test1.txt".
 * 
 */
public class FilePattern 
{
	private String leftPart = "";
	private int sequence = 0;
	private String rightPart = "";

	/**
	 * Create a file pattern from a given filename.
	 * Search for the last '*', or else for the last '.'.
	 * 
	 * @param pattern
	 */
	public FilePattern(String pattern)
	{
		int starIndex = pattern.lastIndexOf('*');
		int pointIndex = pattern.lastIndexOf('.');
		int plen = pattern.length();
		
		// "test*.txt" gives left "test" and right ".txt". A leading or trailing star leaves that
		// side empty.
		if(starIndex >= 0)
		{
			if(starIndex > 0)
			{
				this.leftPart = pattern.substring(0, starIndex);
			}
			if(starIndex < plen-1)
			{
				this.rightPart = pattern.substring(starIndex+1);
			}
		}
		else if(pointIndex > 0)
		{
			// Without a star the split is at the last dot, so "a.b.txt" gives "a.b" and ".txt". A
			// dot at index 0, as in ".cfg", counts as no extension.
			this.leftPart = pattern.substring(0, pointIndex);
			this.rightPart = pattern.substring(pointIndex);
		}
		else
		{
			this.leftPart = pattern;
		}
	}
	
	/**
	 * Create a file pattern from a filename and a postfix.
	 * 
	 * All digits from the right of the base path, are interpreted as
	 * the sequence number.
	 * 
	 * @param base
	 * @param extension
	 */
	public FilePattern(String base, String extension)
	{
		int pointIndex = base.lastIndexOf('.');
		
		if(pointIndex > 0)
		{
			this.leftPart = base.substring(0, pointIndex);
		} else {
			this.leftPart = base;
		}
		
		int maxIdx = this.leftPart.length();
		int idx = maxIdx-1;
		// The scan stops at index 0, so the first character is never taken as a sequence digit.
		// "123" keeps "1" with sequence 23, and "log12" gives "log" with sequence 12.
		while(idx>0 && Character.isDigit(this.leftPart.charAt(idx)))
		{
			idx = idx-1;
		}
		
		if(idx < maxIdx-1)
		{
			String strSeq = this.leftPart.substring(idx+1, maxIdx);
			this.leftPart = this.leftPart.substring(0, idx+1);
			
			// parseInt throws for digit runs beyond the int range.
			this.sequence = Integer.parseInt(strSeq);
		}
		
		if(extension == null || extension.length() == 0)
		{
			this.rightPart = "";
		} else if(extension.startsWith(".")) {
			this.rightPart = extension;
		} else {
			this.rightPart = "."+extension; 
		}
	}
	
	/**
	 * Check whether this filename matches to the pattern,
	 * and return the sequence number.
	 * 
	 * Return -1, if not match.
	 * @param filename
	 * @return
	 */
	private int parse(String filename)
	{
		if(!filename.startsWith(this.leftPart)) return -1;
		if(!filename.endsWith(this.rightPart)) return -1;
		
		int startIdx = this.leftPart.length();
		int endIdx = filename.length() - this.rightPart.length();
		
		// Only digits may sit between the fixed parts. "test1.txt" gives 1, "test.txt" gives 0,
		// and "testA.txt" does not match.
		for(int idx=startIdx; idx<endIdx; idx++)
		{
			if(!Character.isDigit(filename.charAt(idx)))
			{
				return -1;
			}
		}
		
		int fileSeq = 0;
		if(endIdx > startIdx)
		{
			String strNum = filename.substring(startIdx, endIdx);
			fileSeq = Integer.parseInt(strNum);
		}

		return fileSeq;
	}
	
	/**
	 * Generate a unique name.
	 * 
	 * @param filenames
	 * @return
	 */
	public String uniqueName(String[] filenames)
	{
		int maxSeq = this.sequence;
		/*
		 * This flag will be true, when this.sequence equals
		 * a sequence number of any filename in the set. So this.sequence
		 * should be increased and used for the new filename. 
		 */
		boolean found = false;
		
		for(String filename:filenames)
		{
			int seq = parse(filename);
			if(seq>=0)
			{
				// A new number is chosen only if the current sequence is already taken.
				if(seq == this.sequence)
				{
					found = true;
				}
				
				if(seq > maxSeq)
				{
					maxSeq = seq;
				}
			}
		}
		
		if(found)
		{
			// The new number goes past the highest existing one, so "test.txt" and "test3.txt"
			// lead to "test4.txt". It is stored, so later calls continue from it.
			this.sequence = maxSeq + 1;
		}
		
		return toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		int len = this.leftPart.length() + this.rightPart.length() + 10; // Should be enough.
		StringBuilder builder = new StringBuilder(len);
		builder.append(this.leftPart);
		// Sequence 0 is written without digits, so "test.txt" and "test0.txt" both parse as 0.
		if(this.sequence>0)
		{
			builder.append(this.sequence);
		}
		builder.append(this.rightPart);
		
		return builder.toString();
	}
}
