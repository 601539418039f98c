package app.session;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.security.SecureRandomIdentifierGenerationStrategy;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.w3c.dom.Element;

import core.log.Log2;

/**
 * Builds and logs OpenSAML 3 objects. OpenSAML is initialized when the class is first used.
 */
public class OpenSamlFactory
{
	private static final SecureRandomIdentifierGenerationStrategy ID_GENERATOR = new SecureRandomIdentifierGenerationStrategy();

	static
	{
		try
		{
			InitializationService.initialize();
		}
		catch (InitializationException e)
		{
			throw new IllegalStateException("OpenSAML initialization failed", e);
		}
	}

	/**
	 * Builds an empty SAML object of the given type, named by the type's DEFAULT_ELEMENT_NAME.
	 */
	public static <T extends XMLObject> T build(Class<T> type)
	{
		QName name;
		try
		{
			name = (QName) type.getField("DEFAULT_ELEMENT_NAME").get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("No default element name for " + type.getName(), e);
		}
		XMLObjectBuilder<?> builder = XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name);
		if (builder == null)
		{
			throw new IllegalArgumentException("No builder for " + name);
		}
		return type.cast(builder.buildObject(name));
	}

	/**
	 * @return a random id fit for a SAML message (an NCName)
	 */
	public static String generateId()
	{
		return ID_GENERATOR.generateIdentifier();
	}

	/**
	 * Logs a SAML message as indented XML.
	 */
	public static void logRequest(XMLObject message)
	{
		try
		{
			Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(message);
			Element element = marshaller.marshall(message);
			Log2.info(SerializeSupport.prettyPrintXML(element));
		}
		catch (MarshallingException e)
		{
			Log2.error(e);
		}
	}
}
