package emds.epi.decl.service;

import emds.util.wsdl.BindingType;

public class JavaApiEndpoint extends Endpoint {
	/**
	 * Plain int constants with no enum, so setCreationType and setCreationTime accept any value.
	 */
	public final static int CREATION_TYPE_DEFAULT = 0; 
	public final static int CREATION_TYPE_EXPRESSION = 1; 
	
	public final static int CREATION_TIME_ON_INVOCATION = 0;
	public final static int CREATION_TIME_REENTRANT_USAGE = 1;
	
	static final BindingType[] SUPPORTED_TYPES = new BindingType[] {BindingType.JavaApiBinding};
	
	private String fullClassName;
	
	/** the way the java object should be created */
	private int creationType;
	
	/** the expression if the creation type is defined as 'expression'*/  
	private String createExpression;
	
	/** indicates whether the configured component is an extended component */
	private boolean isExtendedComponent;
	
	/** the name of the service */
	private String serviceName;
	
	/**
	 * When the java object is created, one of the CREATION_TIME_* constants.
	 */
	private int creationTime;
	
	public JavaApiEndpoint() {
		super(SUPPORTED_TYPES);
	}

	public String getFullClassName() {
		return fullClassName;
	}

	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
	}

	public String getCreateExpression() {
		return createExpression;
	}

	public void setCreateExpression(String createExpression) {
		this.createExpression = createExpression;
	}

	public int getCreationType() {
		return creationType;
	}

	public void setCreationType(int creationType) {
		this.creationType = creationType;
	}

	public int getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(int creationTime) {
		this.creationTime = creationTime;
	}

	public boolean isExtendedComponent() {
		return isExtendedComponent;
	}

	public void setExtendedComponent(boolean isExtendedComponent) {
		this.isExtendedComponent = isExtendedComponent;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
