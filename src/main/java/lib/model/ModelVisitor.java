package lib.model;

import lib.xml.XmlElement;

/**
 * Told of each class of a model by ModelWalker. The base visits nothing further; subclasses
 * read what they need of the class.
 */
public class ModelVisitor {

	/**
	 * @param eClass the element of a class (a UML class or an entity of a data model)
	 */
	public void visit(XmlElement eClass) {
	}
}
