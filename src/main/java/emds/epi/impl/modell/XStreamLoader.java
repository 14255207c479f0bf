package emds.epi.impl.modell;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.impl.util.XMLHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Central facade class to unmarshal elements from scenario entries. Hence this task is not totally
 * straight-forward the necessary tasks are all located centrally.
 * 
 * 
 */
public class XStreamLoader {

	/**
	 * Simple loader for base types to bypass class loader issues when unmarshalling elements.
	 */
	private static Map<String, ClassLoaderHook> intelligentLoad;

	/**
	 * Registers the class loader hooks in {@link XStreamLoader#intelligentLoad}.
	 */
	static {
		// Each hook is registered twice: under the simple name used as a reference type name and
		// under the canonical class name. This lets it be found from either a reference or a
		// class.
		intelligentLoad = new HashMap<String, ClassLoaderHook>();
		intelligentLoad.put("EnvironmentEntry", new EnvironmentEntryHook());
		intelligentLoad.put(EnvironmentEntry.class.getCanonicalName(), new EnvironmentEntryHook());
		intelligentLoad.put("Channel", new ChannelClassLoaderHook());
		intelligentLoad.put(Channel.class.getCanonicalName(), new ChannelClassLoaderHook());
	}

	/**
	 * Interface used to try determine the correct class loader for resources.
	 * 
	 * 
	 */
	private interface ClassLoaderHook {
		/**
		 * Determines a class-loader for the element.
		 * 
		 * @param document the document to be read.
		 * 
		 * @return the the class loader for the resource.
		 */
		ClassLoader obtainClassLoader(Document document);
	}

	/**
	 * Class loader hook for resolving the class loader of {@link EnvironmentEntry}s.
	 * 
	 * 
	 */
	private static class EnvironmentEntryHook implements ClassLoaderHook {

		/**
		 * Retrieves the type of the {@link EnvironmentEntry} from the document and uses this to retrieve the
		 * class loader.
		 * 
		 * {@inheritDoc}
		 */
		public ClassLoader obtainClassLoader(Document document) {
			String environmentType;
			EntryDescriptor environmentDescriptor;

			// retrieve the environment type from the file
			environmentType = XMLHelper.getChildAndContent(document.getDocumentElement(), "entryTypeName");
			// An entry type without a registered descriptor yields null, which makes
			// inferClassLoader fall back to this class's loader.
			environmentDescriptor = OrchestraModelImpl.getInstance().lookupEnvironmentDescriptor(
					environmentType);
			if (environmentDescriptor != null) {
				return environmentDescriptor.getOwningClassLoader();
			}

			return null;
		}
	}

	/**
	 * Class loader Hock to resolve the class loader required to unmarshal a {@link Channel} implementation.
	 * 
	 * 
	 */
	private static class ChannelClassLoaderHook implements ClassLoaderHook {

		/**
		 * Determines the class-loader from the {@link ChannelDescriptor} registered for the channel's
		 * type-name.
		 * 
		 * {@inheritDoc}
		 */
		public ClassLoader obtainClassLoader(Document document) {
			// retrieve the channel type from the document
			String channelType = XMLHelper.getChildAndContent(document.getDocumentElement(), "channelTypeName");
			// retrieve the descriptor for that type from the model
			ChannelDescriptor channelDescriptor = OrchestraModelImpl.getInstance().lookupChannelType(channelType);
			if (channelDescriptor != null) {
				// the the class loader from the channel descriptor
				return channelDescriptor.getOwningClassLoader();
			}
			// no channel descriptor found, so no specific class loader is provided
			return null;
		}

	}

	/**
	 * Looks up a class loader hook for the given {@link Reference} and/or the element's {@link Class}.
	 * 
	 * @param reference the reference to be looked up.
	 * @param servedClass the {@link Class} to be looked up.
	 * @return the {@link ClassLoaderHook} used to determine the class-loader or {@code null} if none is found.
	 */
	private static ClassLoaderHook findClassLoaderHook(Reference<?> reference, Class<?> servedClass) {
		if (reference != null) {
			// The reference's type name is checked before the class name, so a match on the
			// reference wins when both are given.
			if (intelligentLoad.containsKey(reference.getTypeName())) {
				return intelligentLoad.get(reference.getTypeName());
			}
		}

		if (servedClass != null) {
			if (intelligentLoad.containsKey(servedClass.getCanonicalName())) {
				return intelligentLoad.get(servedClass.getCanonicalName());
			}
		}
		return null;
	}

	/**
	 * Retrieves a class loader for the element read from the given document.
	 * 
	 * @param document the document to read the element from.
	 * @param reference the reference to the element.
	 * @param servedClass the base-class to read from document.
	 * @return the class-loader which can be used to unmarshal the element by {@link XStream}.
	 */
	private static ClassLoader inferClassLoader(Document document, Reference<?> reference, Class<?> servedClass) {
		ClassLoaderHook hook;
		ClassLoader targetLoader;

		hook = findClassLoaderHook(reference, servedClass);
		targetLoader = XStreamLoader.class.getClassLoader();

		// if we found a hook, retrieve the class loader
		if (hook != null) {
			targetLoader = hook.obtainClassLoader(document);
		}

		// Covers both cases in which no specific loader is known: no hook was found, or the hook
		// found no descriptor and returned null.
		if (targetLoader == null) {
			// the hook found no class loader, fall back to this class's loader
			targetLoader = XStreamLoader.class.getClassLoader();
		}

		return targetLoader;
	}

	/**
	 * Loads an element from the given {@link XStream} from the corresponding {@link InputStream}.
	 * 
	 * @param xStream the {@link XStream} to load the element from
	 * @param inputStream the {@link InputStream} to load the data from
	 * @param servedClass the {@link Class} of the {@link ScenarioElement} to be loaded
	 * @param reference the reference to be loaded
	 * 
	 * @return the loaded element
	 * @throws IOException In case of an I/O error
	 * @throws SAXException In case of an parsing-error.
	 */
	public static <T extends ScenarioElement> T loadElementFromXStream(XStream xStream,
			InputStream inputStream, Class<?> servedClass, Reference<T> reference) throws IOException,
			SAXException {
		BufferedInputStream bIn;
		Document doc;
		ClassLoader originalLoader;
		ClassLoader targetClassLoader;

		bIn = null;
		doc = null;
		originalLoader = null;
		targetClassLoader = null;

		T result=null;

		bIn = new BufferedInputStream(inputStream);
		// The stream is parsed into a DOM once, so the hook can read the type name from the tree
		// and XStream can unmarshal that same tree. The stream itself is read only once.
		doc = XMLHelper.getDocumentBuilder().parse(bIn);

		originalLoader = xStream.getClassLoader();

		targetClassLoader = inferClassLoader(doc, reference, servedClass);

		try {
			// The XStream instance belongs to the caller, so its loader is swapped only for this
			// call. The finally block restores it, also when unmarshal throws.
			xStream.setClassLoader(targetClassLoader);

			// This is an unchecked cast: a document that holds a type other than T fails only
			// where the caller uses the result.
			result = (T) xStream.unmarshal(new DomReader(doc));
		} finally {
			xStream.setClassLoader(originalLoader);
		}
		return result;
	}
}
