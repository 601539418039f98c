/*
 * The converters' reading and writing (see ConverterServlet): office documents through Apache POI,
 * ebooks and web pages through the JDK's XML and HTML parsers, and PDFs through PDFBox.
 */
package stubs.converter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Documents {

	private static final float MARGIN = 50, SIZE = 11, LEADING = 15, HEADING = 16;

	private Documents() {
	}

	/**
	 * The document as a PDF: a PDF as it is, a presentation as one page a slide, any other kind as
	 * its text.
	 *
	 * @throws UnsupportedOperationException for a kind of file that can't be read
	 */
	public static byte[] toPdf(byte[] bytes, String name) throws IOException {
		String lower = name.toLowerCase();
		if (lower.endsWith(".pdf")) {
			return bytes;
		}
		if (lower.endsWith(".pptx")) {
			return imagesToPdf(slides(bytes));
		}
		return textToPdf(List.of(text(bytes, lower)), false);
	}

	/**
	 * The paragraphs of a text document.
	 *
	 * @throws UnsupportedOperationException for a kind of file that can't be read, or a file that
	 * isn't of its kind
	 */
	static List<String> text(byte[] bytes, String name) throws IOException {
		try {
			return paragraphs(bytes, name);
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new UnsupportedOperationException("Can't read " + name + ": " + e);
		}
	}

	private static List<String> paragraphs(byte[] bytes, String name) throws IOException {
		List<String> paragraphs = new ArrayList<>();
		if (name.endsWith(".docx")) {
			try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(bytes))) {
				for (IBodyElement element : document.getBodyElements()) {
					if (element instanceof XWPFParagraph) {
						paragraphs.add(((XWPFParagraph) element).getText());
					} else if (element instanceof XWPFTable) {
						for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
							List<String> cells = new ArrayList<>();
							row.getTableCells().forEach(cell -> cells.add(cell.getText()));
							paragraphs.add(String.join(" | ", cells));
						}
					}
				}
			}
		} else if (name.endsWith(".xlsx")) {
			DataFormatter formatter = new DataFormatter();
			try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
				for (Sheet sheet : workbook) {
					paragraphs.add(sheet.getSheetName());
					for (Row row : sheet) {
						List<String> cells = new ArrayList<>();
						for (Cell cell : row) cells.add(formatter.formatCellValue(cell));
						paragraphs.add(String.join(" | ", cells));
					}
				}
			}
		} else if (name.endsWith(".epub")) {
			return epub(bytes);
		} else if (name.endsWith(".html") || name.endsWith(".htm")) {
			paragraphs.addAll(read(new HTMLEditorKit(), new String(bytes, StandardCharsets.UTF_8)));
		} else if (name.endsWith(".rtf")) {
			paragraphs.addAll(read(new RTFEditorKit(), new String(bytes, StandardCharsets.ISO_8859_1)));
		} else if (name.endsWith(".txt")) {
			paragraphs.addAll(List.of(new String(bytes, StandardCharsets.UTF_8).split("\r?\n")));
		} else {
			throw new UnsupportedOperationException("Can't convert " + name);
		}
		return paragraphs;
	}

	/** The chapters of an ebook in reading order: container.xml names the package, whose spine lists them. */
	private static List<String> epub(byte[] bytes) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		try {
			String opf = ((Element) xml(entries.get("META-INF/container.xml")).getElementsByTagNameNS("*", "rootfile").item(0))
					.getAttribute("full-path");
			Element pack = xml(entries.get(opf));
			Map<String, String> hrefs = new HashMap<>();
			NodeList items = pack.getElementsByTagNameNS("*", "item");
			for (int i = 0; i < items.getLength(); i++) {
				hrefs.put(((Element) items.item(i)).getAttribute("id"), ((Element) items.item(i)).getAttribute("href"));
			}
			List<String> paragraphs = new ArrayList<>();
			NodeList spine = pack.getElementsByTagNameNS("*", "itemref");
			for (int i = 0; i < spine.getLength(); i++) {
				String chapter = URI.create(opf).resolve(hrefs.get(((Element) spine.item(i)).getAttribute("idref"))).getPath();
				paragraphs.addAll(read(new HTMLEditorKit(), new String(entries.get(chapter), StandardCharsets.UTF_8)
						.replaceFirst("^\\s*<\\?xml[^>]*>", "")));
			}
			return paragraphs;
		} catch (RuntimeException e) {
			throw new UnsupportedOperationException("Not an ebook: " + e);
		}
	}

	private static Element xml(byte[] bytes) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<String> read(EditorKit kit, String text) throws IOException {
		try {
			Document document = kit.createDefaultDocument();
			document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
			kit.read(new StringReader(text), document, 0);
			List<String> lines = new ArrayList<>();
			for (String line : document.getText(0, document.getLength()).split("\n")) {
				if (!line.isBlank()) lines.add(line.trim());
			}
			return lines;
		} catch (javax.swing.text.BadLocationException e) {
			throw new IOException(e);
		}
	}

	/** Each slide of a presentation drawn at its own size. */
	public static List<BufferedImage> slides(byte[] pptx) throws IOException {
		List<BufferedImage> images = new ArrayList<>();
		try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(pptx))) {
			Dimension size = show.getPageSize();
			for (XSLFSlide slide : show.getSlides()) {
				BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setPaint(java.awt.Color.WHITE);
				g.fillRect(0, 0, size.width, size.height);
				slide.draw(g);
				g.dispose();
				images.add(image);
			}
		} catch (RuntimeException e) {
			throw new UnsupportedOperationException("Not a presentation: " + e);
		}
		if (images.isEmpty()) throw new UnsupportedOperationException("No slides");
		return images;
	}

	/** One PDF page an image, at the image's size. */
	public static byte[] imagesToPdf(List<BufferedImage> images) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			for (BufferedImage image : images) {
				PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
				pdf.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0);
				}
			}
			return save(pdf);
		}
	}

	/**
	 * Sections of paragraphs on A4 pages, wrapped at the margins; each section starts a page, and
	 * with headings its first paragraph is set larger.
	 */
	public static byte[] textToPdf(List<List<String>> sections, boolean headings) throws IOException {
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
		try (PDDocument pdf = new PDDocument()) {
			for (List<String> section : sections) {
				Writer writer = new Writer(pdf);
				for (int i = 0; i < section.size(); i++) {
					boolean heading = headings && i == 0;
					writer.paragraph(section.get(i), heading ? bold : font, heading ? HEADING : SIZE);
				}
				writer.close();
			}
			if (pdf.getNumberOfPages() == 0) pdf.addPage(new PDPage(PDRectangle.A4));
			return save(pdf);
		}
	}

	private static byte[] save(PDDocument pdf) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pdf.save(out);
		return out.toByteArray();
	}

	/** Lays out lines from the top of a page, going on to a new page at the bottom margin. */
	private static class Writer {
		private final PDDocument pdf;
		private PDPageContentStream content;
		private float y;

		Writer(PDDocument pdf) throws IOException {
			this.pdf = pdf;
			newPage();
		}

		private void newPage() throws IOException {
			if (content != null) content.close();
			PDPage page = new PDPage(PDRectangle.A4);
			pdf.addPage(page);
			content = new PDPageContentStream(pdf, page);
			y = PDRectangle.A4.getHeight() - MARGIN;
		}

		void paragraph(String text, PDType1Font font, float size) throws IOException {
			float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
			StringBuilder line = new StringBuilder();
			for (String word : encodable(font, text).split("\\s+")) {
				String next = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.getStringWidth(next) / 1000 * size > width) {
					line(line.toString(), font, size);
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(next);
				}
			}
			line(line.toString(), font, size);
		}

		private void line(String text, PDType1Font font, float size) throws IOException {
			if (y < MARGIN + LEADING) newPage();
			y -= Math.max(LEADING, size * 1.4f);
			content.beginText();
			content.setFont(font, size);
			content.newLineAtOffset(MARGIN, y);
			content.showText(text);
			content.endText();
		}

		void close() throws IOException {
			content.close();
		}

		/** Characters the font has no code for are shown as "?". */
		private static String encodable(PDType1Font font, String text) {
			StringBuilder result = new StringBuilder();
			text.codePoints().forEach(c -> {
				String s = new String(Character.toChars(c));
				try {
					font.encode(s);
					result.append(s);
				} catch (IOException | IllegalArgumentException e) {
					result.append(Character.isWhitespace(c) ? " " : "?");
				}
			});
			return result.toString();
		}
	}
}
