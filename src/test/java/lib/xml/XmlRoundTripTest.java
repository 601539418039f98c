/*
 * Checks the lib.xml builder, writer and parser: one test builds a document with XmlReader, writes
 * it with toXml and parses it back to compare names, escaped text, typed attributes, repeated
 * children and text nodes. The other shows what the getters give for attributes or children that
 * are absent.
 */
package lib.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

class XmlRoundTripTest {

	@Test
	void writtenDocumentReadsBackWithSameElementsAndAttributes() {
		// One XmlReader both builds, through newDocument, and writes the document; it is closed
		// only after toXml.
		XmlReader writer = new XmlReader();
		XmlElement root = writer.newDocument().createRoot("bpmn:definitions");
		root.setAttribute("xmlns:bpmn", "http://www.omg.org/spec/BPMN/20100524/MODEL");
		// The value holds <, >, & and quotes, which must survive escaping and parsing.
		root.setAttribute("name", "a <b> & \"c\"");
		root.setAttribute("success", true);
		root.setIntAttribute("x", -5);
		root.setLongAttribute("time", 1700000000000L);
		XmlElement domains = root.addElement("EmailDomains");
		domains.addElement("Domain").setAttribute("value", "a.edu");
		domains.addElement("Domain").setAttribute("value", "b.edu");
		root.addElement("bpmn:incoming").setText("flow-1");
		String xml = writer.toXml(true);
		writer.close();

		XmlElement read = new XmlReader().parse(xml).getRoot();
		assertEquals("bpmn:definitions", read.getName());
		assertEquals("a <b> & \"c\"", read.getAttribute("name"));
		assertTrue(read.getBoolean("success"));
		assertEquals(-5, read.getInt("x"));
		assertEquals(1700000000000L, read.getLong("time"));
		// getChild with index 0 takes the first child of that name.
		assertEquals(2, read.getChild("EmailDomains", 0).countChildren("Domain"));
		Iterator<XmlElement> it = read.getChild("EmailDomains", 0).getChildren("Domain");
		assertEquals("a.edu", it.next().getAttribute("value"));
		assertEquals("b.edu", it.next().getAttribute("value"));
		assertFalse(it.hasNext());
		assertEquals("flow-1", read.getChild("bpmn:incoming", 0).getText());
		// getChildAt counts all children: EmailDomains is at 0 and bpmn:incoming at 1.
		assertEquals("flow-1", read.getChildAt(1).getText());
	}

	@Test
	void missingAttributeReadsAsNullOrDefault() {
		XmlElement root = new XmlReader().parse("<Request orgId=\"7\"/>").getRoot();
		assertNull(root.getAttribute("domain"));
		assertEquals("vpuml", root.getAttribute("product", "vpuml"));
		assertEquals(-1L, root.getLong("expiryDate", -1L));
		// getBoolean with no default gives false for a missing attribute.
		assertFalse(root.getBoolean("sync"));
		assertTrue(root.getBoolean("sendConfirmation", true));
		assertEquals(7, root.getInt("orgId", -1));
		// getInt with no default throws on a missing attribute instead of giving a value.
		assertThrows(NumberFormatException.class, () -> root.getInt("plan"));
		assertNull(root.getChild("EmailDomains", 0));
	}
}
