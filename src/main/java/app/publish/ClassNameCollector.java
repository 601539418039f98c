/*
 * Gathers the names of each visited class element, in first-seen order and without duplicates: its
 * name, its display name, and the normalized names of its columns, attributes and operations. The
 * member names are read from the element's owner. The untouched flag records whether any element
 * was visited at all, so a caller can tell "nothing visited" apart from "visited but no names".
 */
package app.publish;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import lib.model.ModelUtils;
import lib.model.ModelVisitor;
import lib.model.ModelWalker;
import lib.node.NodeReader;
import lib.xml.XmlElement;

class ClassNameCollector extends  ModelVisitor {
	
	/**
	 * Insertion-ordered, so a name seen twice keeps the position of its first occurrence.
	 */
	private Set<String> names = new LinkedHashSet<String>();
	private boolean untouched = true;
	
	public String[] getNames() {
		return names.toArray(new String[names.size()]);
	}

	public void addName(String name) {
		if (name != null && name.length() > 0) names.add(name);
	}
	
	@Override
	public void visit(XmlElement eClass) {
		// Set before any names are read, so an element that yields no names still marks the
		// collector as used.
		untouched = false;
		super.visit(eClass);
		addName(ModelUtils.getName(eClass));
		addName(ModelUtils.getDisplayName(eClass));
		collectColumns(eClass);
		collectAttributes(eClass);
		collectOperations(eClass);
	}
	
	private void collectColumns(XmlElement eClass) {
		collectMembers(eClass, "columns", "DBColumn", new ColumnNameNormalizer());
	}
	
	private void collectAttributes(XmlElement eClass) {
		collectMembers(eClass, "attributes", "Attribute", new ColumnNameNormalizer());
	}

	private void collectOperations(XmlElement eClass) {
		collectMembers(eClass, "operations", "Operation", new OperationNameNormalizer());
	}

	/**
	 * Members come from the owner returned by ModelWalker.findOwner, not from eClass itself, and
	 * only the first oAspectName child of that owner is read; no owner or no such child adds
	 * nothing.
	 */
	private void collectMembers(XmlElement eClass, String oAspectName, String mAspectName, NameNormalizer normalizer) {
		
		XmlElement eOwner = ModelWalker.findOwner(eClass);
		if (eOwner == null) return;
		
		XmlElement e;
		
		e = eOwner.getChild(oAspectName, 0);
		if (e == null) return;
		
		Iterator<XmlElement> elements = e.getChildren(mAspectName);
		while(elements.hasNext()) {
			e = elements.next();
			// Null text is skipped; text that normalizes to an empty string is dropped by addName,
			// while e.g. a column "-id : int" becomes "id".
			String s = NodeReader.read(e).getText();
			if (s != null) {
				addName(normalizer.normalize(s));
			}
		}
	}

	public boolean isUntouched() {
		return untouched;
	}


}
