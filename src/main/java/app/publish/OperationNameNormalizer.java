/*
 * Strips one leading -, + or # and any parameter list, e.g. "+ getName(int)" becomes "getName".
 */
package app.publish;

class OperationNameNormalizer implements NameNormalizer {

	@Override
	public String normalize(String name) {
		if (name.startsWith("-") || name.startsWith("+") || name.startsWith("#")) name = name.substring(1);
		int pos = name.indexOf('(');
		if (pos > 0) name = name.substring(0, pos);
		return name.trim();
	}

}
