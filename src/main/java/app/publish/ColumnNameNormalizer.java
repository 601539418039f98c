package app.publish;

class ColumnNameNormalizer implements NameNormalizer {

	@Override
	public String normalize(String name) {
		// "+ id : int" becomes "id"; only one leading marker is removed.
		if (name.startsWith("-") || name.startsWith("+") || name.startsWith("#")) name = name.substring(1);
		int pos = name.indexOf(':'); // remove :data-type e.g. int, date, boolean, etc
		if (pos > 0) name = name.substring(0, pos);
		return name.trim();
	}

}
