package common.trapezoid;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import common.process.ListModelTrapezoid;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * Reads the list model trapezoids of a process type definition. The definition (the .dat file of
 * a process type) is XML in UTF-8:
 * 
 * <pre>
 * &lt;ProcessType id="..." name="..." description="..." kind="..." subKind="..." source="..." authorProjectId="..."&gt;
 *   &lt;ListModelTrapezoid listModelType="..." listModelBy="..." listModelByTaggedValueName="..."
 *       processStepId="..." detailStepId="..." workItemId="..." workingRevisionId="..." newRevisionId="..."
 *       processProjectIdPropName="..." processProcessIdPropName="..."&gt;
 *     &lt;Process id="..."/&gt;
 *   &lt;/ListModelTrapezoid&gt;
 * &lt;/ProcessType&gt;
 * </pre>
 * 
 * ListModelTrapezoid elements may be grouped at any depth inside the root.
 */
public class TrapezoidFileReader {

	private TrapezoidFileReader() {
	}

	/**
	 * @return the trapezoids in document order; empty when the file has none or is not a
	 *         definition
	 */
	public static ArrayList<ListModelTrapezoid> read(File datFile) {
		ArrayList<ListModelTrapezoid> trapezoids = new ArrayList<ListModelTrapezoid>();
		DataDocument document = new XmlReader().parse(datFile);
		XmlElement root = document == null ? null : document.getRoot();
		if (root != null) {
			collect(root, trapezoids);
		}
		return trapezoids;
	}

	private static void collect(XmlElement element, ArrayList<ListModelTrapezoid> trapezoids) {
		Iterator<XmlElement> children = element.children();
		while (children.hasNext()) {
			XmlElement child = children.next();
			if ("ListModelTrapezoid".equals(child.getName())) {
				trapezoids.add(new ListModelTrapezoid(child));
			} else {
				collect(child, trapezoids);
			}
		}
	}
}
