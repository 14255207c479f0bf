/*
 * Base for REST service elements. It holds a resource tree, whose base defaults to '/resources',
 * and a lazily created map of message serialization configs keyed by serializer type name.
 * Reference collection adds each resource's and each stored serializer's references after the
 * superclass's.
 */
package emds.epi.decl.modell;

import emds.epi.decl.modell.wadl.Resource;
import emds.epi.decl.modell.wadl.Resources;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RestServiceDeclaration extends ScenarioElementImpl {

	protected Resources resources = new Resources("/resources"); //$NON-NLS-1$
	private Map<String, MessageSerializationConfig> serializerConfigMap = null;

	protected RestServiceDeclaration(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);

		for (Resource resource : resources.getResources()) {
			resource.getReferencedElements(scenario, referenceList);
		}

		if (serializerConfigMap != null) {
			for (MessageSerializationConfig serializer : serializerConfigMap.values()) {
				serializer.getReferenceElements(scenario, referenceList);
			}
		}
	}

	/**
	 * Returns a new Resources built from the field, while setResources stores the given object
	 * itself.
	 */
	public Resources getResources() {
		return new Resources(resources);
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public String getBasePath() {
		return resources.getBase();
	}

	/**
	 * A stored config for the type wins; otherwise each call obtains a new serializer from the
	 * model singleton and does not put it into the map.
	 */
	public MessageSerializationConfig getSerializerConfig(String serializerTypeName) {
		MessageSerializationConfig serializationConfig = null;

		if (serializerConfigMap != null) {
			serializationConfig = serializerConfigMap.get(serializerTypeName);
		}

		if (serializationConfig == null) {
			OrchestraModelImpl model = OrchestraModelImpl.getInstance();
			serializationConfig = model.newSerializer(serializerTypeName);
		}

		return serializationConfig;
	}

	public void setSerializerConfig(MessageSerializationConfig serializationConfig) {
		if (serializerConfigMap == null) {
			serializerConfigMap = new HashMap<>();
		}

		// A second config with the same type name replaces the earlier one.
		String serializerTypeName = serializationConfig.getSerializerTypeName();

		serializerConfigMap.put(serializerTypeName, serializationConfig);
	}
}
