package lib.model;

import java.util.Iterator;

import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * Walks a model given as XML text and tells a visitor of each class in it, in document order: the
 * elements of the model types "Class" (a UML class, with attributes and operations) and "DBTable"
 * (an entity of a data model, with columns). The type is the element's tag name, or its type
 * attribute for the shapes of a diagram (a leading underscore ignored). Classes nested in classes
 * are visited too. Text that is not XML visits nothing.
 */
public class ModelWalker {

	/** The child elements that hold a class's members. */
	private static final String[] MEMBER_CONTAINERS = { "columns", "attributes", "operations" };

	private final ModelVisitor visitor;
	private final String text;

	public ModelWalker(ModelVisitor visitor, String text) {
		this.visitor = visitor;
		this.text = text;
	}

	public void walk() {
		DataDocument document = new XmlReader().parse(text);
		XmlElement root = document == null ? null : document.getRoot();
		if (root != null) {
			walk(root);
		}
	}

	private void walk(XmlElement element) {
		if (isClass(element)) {
			visitor.visit(element);
		}
		Iterator<XmlElement> children = element.children();
		while (children.hasNext()) {
			walk(children.next());
		}
	}

	private static boolean isClass(XmlElement element) {
		String type = element.hasAttribute("type") ? element.getAttribute("type") : element.getName();
		if (type.startsWith("_")) {
			type = type.substring(1);
		}
		return "Class".equals(type) || "DBTable".equals(type);
	}

	/**
	 * The element that holds the members of a class: the class element itself when it has any of
	 * the containers columns, attributes or operations, otherwise the first element inside it that
	 * has one (the model element a shape stands for).
	 * 
	 * @return the owner, or null when the class has no members
	 */
	public static XmlElement findOwner(XmlElement eClass) {
		for (String container : MEMBER_CONTAINERS) {
			if (eClass.getChild(container, 0) != null) {
				return eClass;
			}
		}
		Iterator<XmlElement> children = eClass.children();
		while (children.hasNext()) {
			XmlElement owner = findOwner(children.next());
			if (owner != null) {
				return owner;
			}
		}
		return null;
	}
}
