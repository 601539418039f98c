package lib.element;

import java.util.Map;

/**
 * Writes a {@link ModelElement} tree as the XML text that core.model.ModelConverter reads back:
 * each element as a tag of its type, with its attributes in order, its text and its child
 * elements, without indentation.
 */
public class ModelElementSerializer {

	private ModelElementSerializer() {
	}

	public static String serialize(ModelElement element) {
		StringBuilder out = new StringBuilder();
		write(element, out);
		return out.toString();
	}

	private static void write(ModelElement element, StringBuilder out) {
		out.append('<').append(element.getType());
		for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
			out.append(' ').append(attribute.getKey()).append("=\"");
			escape(attribute.getValue(), true, out);
			out.append('"');
		}
		if (element.getText() == null && element.getChildren().isEmpty()) {
			out.append("/>");
			return;
		}
		out.append('>');
		if (element.getText() != null) {
			escape(element.getText(), false, out);
		}
		for (ModelElement child : element.getChildren()) {
			write(child, out);
		}
		out.append("</").append(element.getType()).append('>');
	}

	// In attributes, quotes and line breaks are escaped too, so that they read back unchanged.
	private static void escape(String text, boolean attribute, StringBuilder out) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append(attribute ? "&quot;" : "\"");
					break;
				case '\n':
				case '\r':
				case '\t':
					if (attribute) {
						out.append("&#").append((int) c).append(';');
					} else {
						out.append(c);
					}
					break;
				default:
					out.append(c);
			}
		}
	}
}
