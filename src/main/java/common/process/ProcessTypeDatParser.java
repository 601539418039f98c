package common.process;

import java.io.ByteArrayInputStream;

import com.vp.vpserver.shared.processmap.VpProcessTypeDTO;

import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * Reads the process type a definition file (.dat) describes: the attributes of its ProcessType
 * root (see common.trapezoid.TrapezoidFileReader for the whole format).
 */
public class ProcessTypeDatParser {

	private ProcessTypeDatParser() {
	}

	/**
	 * @param data the content of the file
	 * @return the process type; null when the content is not a definition or names no id
	 */
	public static VpProcessTypeDTO parse(byte[] data) {
		if (data == null) {
			return null;
		}
		DataDocument document = new XmlReader().parse(new ByteArrayInputStream(data));
		XmlElement root = document == null ? null : document.getRoot();
		if (root == null || !"ProcessType".equals(root.getName())) {
			return null;
		}
		String id = root.getAttribute("id");
		if (id == null || id.length() == 0) {
			return null;
		}
		VpProcessTypeDTO dto = new VpProcessTypeDTO();
		dto.setId(id);
		dto.setName(root.getAttribute("name"));
		dto.setDescription(root.getAttribute("description"));
		dto.setKind(root.getAttribute("kind"));
		dto.setSubKind(root.getAttribute("subKind"));
		dto.setSource(root.getAttribute("source"));
		dto.setAuthorProjectId(root.getAttribute("authorProjectId"));
		return dto;
	}
}
