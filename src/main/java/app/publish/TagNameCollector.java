/*
 * Runs a ClassNameCollector over the model text. If classes were visited but gave no names, it
 * returns ["-"] instead of an empty array.
 */
package app.publish;

import lib.model.ModelWalker;

public class TagNameCollector implements NameSource {
	
	private String text;
	
	public TagNameCollector(String text) {
		this.text = text;
	}
	
	@Override
	public String[] collectNames() {
		
		ClassNameCollector v = new ClassNameCollector();
		new ModelWalker(v, text).walk();
		
		String[] names = v.getNames();
		if (names.length == 0 && !v.isUntouched()) { 
			names = new String[1];
			names[0] = "-";
		}

		return names;
	}

}
