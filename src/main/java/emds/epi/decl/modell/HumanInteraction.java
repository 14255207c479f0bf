package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * class representing an HumanInteraction with a HTML formular
 * 
 */
public class HumanInteraction extends ScenarioElementImpl {

	public static final String TYPE_NAME = "HumanInteraction";

	/**
	 * These values are stored in mode. Nothing here checks that a set value is one of them.
	 */
	public static final int MODE_HTML_FORMULAR = 0;
	public static final int MODE_EXT_HTTP = 1;
	public static final int MODE_PREDEFINED_FORMULAR = 2;

	/**
	 * The info property holds either ON or OFF under this key.
	 */
	public static final String ATT_START_PROCESS = "STARTPROCESS";
	public static final String ATT_VALUE_START_ON = "ON";
	public static final String ATT_VALUE_START_OFF = "OFF";

	/**
	 * The interaction mode (HTML formular, external HTTP host or predefined formular)
	 */
	private int mode;

	/**
	 * The default operation for input and output message. The Input & Output
	 * Type depends if this is a process start activityInstance or not:
	 * Start-Activity: No Input, Human-Interaction only has output(s)
	 * User-Interaction: Human-Interaction has input(s) and ouput(s)
	 */
	private Reference<ServiceInterface> defaultOperation;

	/**
	 * Determine if a message or parameters shall be sent to the "process engine"
	 * (Import HTML/Import Folder)
	 */
	private boolean useMessage;

	/**
	 * Output message of this Human Interaction
	 */
	private Reference<MessageType> responseMessageType;

	/**
	 * Input message of this Human Interaction
	 */
	private Reference<MessageType> requestMessageType;

	/**
	 * Zip file by local name
	 */
	private String originalZipFile;

	/**
	 * list of parameter names of the ServiceType for the mapping
	 */
	private List<String> parameterNames;

	/**
	 * list of user parameters by name
	 */
	private List<String> userParameters;

	/**
	 * list of the parameters
	 */
	private List<Parameter> parameters;

	/**
	 * is this a start processes element?
	 */
	private boolean startsProcess;

	/**
	 * false: the interaction cannot complete a process
	 */
	private boolean canComplete;

	/**
	 * name of the small image file
	 */
	private String imgFile;

	/**
	 * content of the small image file
	 */
	private byte[] imgContent;

	/**
	 * label to show instead of default label
	 */
	private String label;

	/**
	 * content of the ZIP File for HTML Formulare
	 */
	private byte[] zipContent;

	/**
	 * root ressource of the ZIP File
	 */
	private String rootRessource;

	/**
	 * url for that ends the interaction
	 */
	private String finishRessource;

	/**
	 * URL Data for the OpenFrame in the client
	 */
	private Reference<URLData> externalURL;

	private String queryPath;

	/**
	 * parameter that identifies the user (OpenFrame Interaktion)
	 */
	private String queryParameter;

	/**
	 * type of predefined formular
	 */
	private int formularType;

	/**
	 * caption of the form
	 */
	private String caption;

	/**
	 * some information text for the formular
	 */
	private String infoText;

	/**
	 * name of the first button
	 */
	private String button1;

	/**
	 * name of the second button
	 */
	private String button2;

	/**
	 * name of the third button
	 */
	private String button3;

	/**
	 * Create a definition of a human interaction.
	 * 
	 * @param processSenarioID
	 *            the identifier of the scenario the interaction will be added
	 *            to.
	 * @param ID
	 *            the identifier of the interaction. Must be unique within the
	 *            scenario.
	 */
	public HumanInteraction(String processSenarioID, long ID) {
		// The fields keep their Java defaults until the setters run, so mode starts at 0 (HTML
		// formular) and both flags start as false.
		super(processSenarioID, ID);
	}

	@Override
	public Reference<HumanInteraction> getReference() {
		return new Reference<HumanInteraction>(this);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	public void setDefaultOperation(Reference<ServiceInterface> defaultOperation) {
		this.defaultOperation = defaultOperation;
	}

	public Reference<ServiceInterface> getDefaultOperation() {
		return this.defaultOperation;
	}
	
	public static boolean isStartProcess(ScenarioElementInfo info) {
		// Only the exact value "ON" counts. A missing property, "OFF" or "on" all give false.
		String value = info.getProperty(HumanInteraction.ATT_START_PROCESS);
		if (value != null && value.equals(HumanInteraction.ATT_VALUE_START_ON))
			return true;

		return false;
	}

	@Override
	public boolean setInfoProperties(ScenarioElementInfo info) {
		// Always writes a value, so a stored info never lacks the property.
		info.setProperty(HumanInteraction.ATT_START_PROCESS, this.startsProcess ? HumanInteraction.ATT_VALUE_START_ON
				: HumanInteraction.ATT_VALUE_START_OFF);
		return true;
	}

	/**
	 * Each call creates and stores a new "DEFAULT_INTERFACE" request-response interface with no
	 * parameters. A previous default operation is replaced but not removed.
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		List<Parameter> list = new ArrayList<Parameter>();

		ServiceInterface interfaceDef = scenario.create(ServiceInterface.class);
		interfaceDef.setName("DEFAULT_INTERFACE");
		interfaceDef.setExchangePattern(ServiceExchangePattern.REQUEST_RESPONSE);
		interfaceDef.setParameter(list);
		// The interface is stored in the scenario before this interaction refers to it.
		scenario.store(interfaceDef);

		this.setDefaultOperation(interfaceDef.getReference());
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isStartsProcess() {
		return startsProcess;
	}

	public void setStartsProcess(boolean startsProcess) {
		this.startsProcess = startsProcess;
	}

	public boolean isCanComplete() {
		return canComplete;
	}

	public void setCanComplete(boolean canComplete) {
		this.canComplete = canComplete;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public byte[] getZipContent() {
		return zipContent;
	}

	/**
	 * The array is kept as given. Changes the caller makes to it later show up here.
	 */
	public void setZipContent(byte[] zipContent) {
		this.zipContent = zipContent;
	}

	public String getRootResource() {
		return rootRessource;
	}

	public void setRootResource(String rootResource) {
		rootRessource = rootResource;
	}

	public String getFinishResource() {
		return finishRessource;
	}

	public void setFinishRessource(String finishRessource) {
		this.finishRessource = finishRessource;
	}

	/**
	 * @return the formularType
	 */
	public int getFormularType() {
		return formularType;
	}

	/**
	 * @param formularType
	 *            the formularType to set
	 */
	public void setFormularType(int formularType) {
		this.formularType = formularType;
	}

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * @param caption
	 *            the caption to set
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * @return the infoText
	 */
	public String getInfoText() {
		return infoText;
	}

	/**
	 * @param infoText
	 *            the infoText to set
	 */
	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	/**
	 * @return the button1
	 */
	public String getButton1() {
		return button1;
	}

	/**
	 * @param button1
	 *            the button1 to set
	 */
	public void setButton1(String button1) {
		this.button1 = button1;
	}

	/**
	 * @return the button2
	 */
	public String getButton2() {
		return button2;
	}

	/**
	 * @param button2
	 *            the button2 to set
	 */
	public void setButton2(String button2) {
		this.button2 = button2;
	}

	/**
	 * @return the button3
	 */
	public String getButton3() {
		return button3;
	}

	/**
	 * @param button3
	 *            the button3 to set
	 */
	public void setButton3(String button3) {
		this.button3 = button3;
	}

	public Reference<URLData> getExternalURL() {
		return externalURL;
	}

	public void setExternalURL(Reference<URLData> externalURL) {
		this.externalURL = externalURL;
	}

	public String getQueryPath() {
		return queryPath;
	}

	public void setQueryPath(String queryPath) {
		this.queryPath = queryPath;
	}

	public String getQueryParameter() {
		return queryParameter;
	}

	public void setQueryParameter(String queryParameter) {
		this.queryParameter = queryParameter;
	}

	public String getOriginalZipFile() {
		return originalZipFile;
	}

	public void setOriginalZipFile(String originalZipFile) {
		this.originalZipFile = originalZipFile;
	}

	public List<String> getParameterNames() {
		return parameterNames;
	}

	/**
	 * Fills parameterNames, which is read back through getParameterNames. The list is stored as
	 * given.
	 */
	public void setParameterMapping(List<String> parameterNames) {
		this.parameterNames = parameterNames;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public List<String> getUserParameters() {
		// When no list is set, a fresh empty list is returned. Adding to it does not change this
		// interaction.
		if (this.userParameters == null) {
			return new ArrayList<>();
		} else {
			return userParameters;
		}
	}

	public void setUserParameters(List<String> userParameters) {
		this.userParameters = userParameters;
	}

	public boolean isUseMessage() {
		return useMessage;
	}

	public void setUseMessage(boolean useMessage) {
		this.useMessage = useMessage;
	}

	public Reference<MessageType> getResponseMessageType() {
		return responseMessageType;
	}

	public void setResponseMessageType(Reference<MessageType> responseMessageType) {
		this.responseMessageType = responseMessageType;
	}

	public Reference<MessageType> getRequestMessageType() {
		return requestMessageType;
	}

	public void setRequestMessageType(Reference<MessageType> resquestMessageType) {
		this.requestMessageType = resquestMessageType;
	}

	public String getImgFile() {
		return imgFile;
	}

	public void setImgFile(String imgFile) {
		this.imgFile = imgFile;
	}

	public byte[] getImgContent() {
		return imgContent;
	}

	public void setImgContent(byte[] imgContent) {
		this.imgContent = imgContent;
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		// Only references that are set are reported. Null fields are skipped.
		if (this.defaultOperation != null) {
			referenceList.add(this.defaultOperation);
		}
		if (this.externalURL != null) {
			referenceList.add(this.externalURL);
		}
		// Message types count only when useMessage is set.
		if (this.responseMessageType != null && this.useMessage) {
			referenceList.add(this.responseMessageType);
		}
		// A start interaction has no input, so its request type is never reported.
		if (this.requestMessageType != null && this.useMessage && !this.startsProcess) {
			//FIXME was passiert, wenn ein User Task und ein Start Event die gleichen Referenzen für den requestType haben??
			referenceList.add(this.requestMessageType);
		}
	}

}
