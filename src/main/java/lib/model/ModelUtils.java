package lib.model;

import lib.xml.XmlElement;

/**
 * Reads the common properties of a model element of a model's XML. A property is an attribute of
 * the element or, when there is no such attribute, the text of its child element of that name.
 */
public class ModelUtils {

	private ModelUtils() {
	}

	/** @return the element's name; null when it has none */
	public static String getName(XmlElement element) {
		return getProperty(element, "name");
	}

	/**
	 * @return the name shown for the element where it differs from its name (such as a data
	 *         model entity's logical name); null when it has none
	 */
	public static String getDisplayName(XmlElement element) {
		return getProperty(element, "displayName");
	}

	static String getProperty(XmlElement element, String name) {
		if (element.hasAttribute(name)) {
			return element.getAttribute(name);
		}
		XmlElement child = element.getChild(name, 0);
		return child == null ? null : child.getText();
	}
}
