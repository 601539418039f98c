/*
 * Replacement for the outside document converters: the PDF converter (pdfConverter.url + "/pdf"),
 * the ebook converter (converter.url + "convert/ebook"), the office thumbnail converter
 * (officeConverter.url + "convert/{word|powerpoint|excel}/png/1") and the slide video converter
 * (slideConverter.url + "convert/slideVideo"). Each takes the multipart field "file" that
 * MultipartConverter and HttpToFile post and answers the converted bytes; a file it can't read
 * answers 415. Documents are read with Apache POI (docx, pptx, xlsx) and the JDK (epub, html,
 * txt, rtf) and written with PDFBox (Documents); slide videos are made by Debian's ffmpeg.
 */
package stubs.converter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

@WebServlet("/stubs/converter/*")
@MultipartConfig
public class ConverterServlet extends HttpServlet {

	private static final int SLIDE_SECONDS = 3;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = String.valueOf(request.getPathInfo());
		Part file;
		try {
			file = request.getPart("file");
		} catch (Exception e) {
			file = null;
		}
		if (file == null) {
			response.sendError(400, "No file");
			return;
		}
		String name = String.valueOf(file.getSubmittedFileName());
		byte[] bytes;
		try (InputStream in = file.getInputStream()) {
			bytes = in.readAllBytes();
		}
		try {
			if (path.equals("/pdf") || path.equals("/convert/ebook")) {
				response.setContentType("application/pdf");
				response.getOutputStream().write(Documents.toPdf(bytes, name));
			} else if (path.matches("/convert/(word|powerpoint|excel)/png/1")) {
				response.setContentType("image/png");
				ImageIO.write(firstPage(bytes, name), "png", response.getOutputStream());
			} else if (path.equals("/convert/slideVideo")) {
				response.setContentType("application/zip");
				response.getOutputStream().write(slideVideos(Documents.slides(bytes)));
			} else {
				response.sendError(404);
			}
		} catch (UnsupportedOperationException e) {
			response.sendError(415, e.getMessage());
		}
	}

	private static BufferedImage firstPage(byte[] bytes, String name) throws IOException {
		if (name.toLowerCase().endsWith(".pptx")) {
			return Documents.slides(bytes).get(0);
		}
		try (PDDocument pdf = Loader.loadPDF(Documents.toPdf(bytes, name))) {
			return new PDFRenderer(pdf).renderImageWithDPI(0, 72);
		}
	}

	/** A zip of pages.json, and for each slide i: video/i.mp4 (the slide held), firstFrame/i.png and lastFrame/i.png. */
	private static byte[] slideVideos(List<BufferedImage> slides) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		File folder = Files.createTempDirectory("slides").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			StringBuilder pages = new StringBuilder("[");
			for (int i = 0; i < slides.size(); i++) {
				BufferedImage slide = slides.get(i);
				File png = new File(folder, i + ".png"), mp4 = new File(folder, i + ".mp4");
				ImageIO.write(slide, "png", png);
				Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-loop", "1", "-i", png.getPath(), "-t",
						String.valueOf(SLIDE_SECONDS), "-r", "10", "-pix_fmt", "yuv420p", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
						mp4.getPath()).redirectErrorStream(true).start();
				String log = new String(ffmpeg.getInputStream().readAllBytes());
				if (!ffmpeg.waitFor(60, TimeUnit.SECONDS) || ffmpeg.exitValue() != 0) {
					throw new IOException("ffmpeg failed: " + log);
				}
				put(zip, "video/" + i + ".mp4", Files.readAllBytes(mp4.toPath()));
				put(zip, "firstFrame/" + i + ".png", Files.readAllBytes(png.toPath()));
				put(zip, "lastFrame/" + i + ".png", Files.readAllBytes(png.toPath()));
				pages.append(i == 0 ? "" : ",").append("{\"index\":").append(i).append(",\"width\":").append(slide.getWidth())
						.append(",\"height\":").append(slide.getHeight()).append(",\"duration\":").append(SLIDE_SECONDS).append('}');
			}
			put(zip, "pages.json", pages.append(']').toString().getBytes("UTF-8"));
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			for (File f : folder.listFiles()) f.delete();
			folder.delete();
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
