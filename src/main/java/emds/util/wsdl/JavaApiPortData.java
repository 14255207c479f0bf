package emds.util.wsdl;

/**
 * Port data for Java API endpoints, copied field by field to and from JavaApiEndpoint.
 */
public class JavaApiPortData extends ProtocollPortData
{
	private String className;

	/**
	 * Plain int with no range check here; it reads 0 until set.
	 */
	private int creationType;

	private int creationTime;

	private String createExpression;

	/**
	 * Instantiates a new JavaApi porrt data.
	 */
	public JavaApiPortData()
	{
	}

	/**
	 * The other fields keep their defaults: 0 for both ints and null for the expression.
	 */
	public JavaApiPortData(String className)
	{
		this.className = className;
	}

	/**
	 * @return the className
	 */
	public String getClassName()
	{
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * @return the creationType
	 */
	public int getCreationType()
	{
		return creationType;
	}

	/**
	 * @param creationType the creationType to set
	 */
	public void setCreationType(int creationType)
	{
		this.creationType = creationType;
	}

	/**
	 * @return the creationTime
	 */
	public int getCreationTime()
	{
		return creationTime;
	}

	/**
	 * @param creationTime the creationTime to set
	 */
	public void setCreationTime(int creationTime)
	{
		this.creationTime = creationTime;
	}

	public String getCreateExpression()
	{
		return createExpression;
	}

	public void setCreateExpression(String createExpression)
	{
		this.createExpression = createExpression;
	}

}
