/*
 * Stand-in for the server-side PDF renderer of flipbooks (the vendor's render node draws the book's
 * pages in a browser). This one lays out what the book's infographic holds, as PagesTextExtractor
 * reads it: a page of the PDF for each of its pages ({"pages":[{"name", "items":[{"title":{"text"},
 * "t":"text", "value"}]}]}), after a title page when a title is given, with PDFBox. The PDF is kept
 * as the book's "book-pdf" asset and the book names it in "assetPdfIdref", as the book's PDF job
 * (WDAssetResource.generateFlipbookPdf) expects of the renderer.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.orm.PersistentException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.WebAsset;
import com.vp.vpserver.server.model.WebAssetCriteria;
import com.vp.vpserver.shared.webdiagram.WDAssetDTO;

import stubs.converter.Documents;

public class ServerSidePdfGenerator {

	public static final ServerSidePdfGenerator instance = new ServerSidePdfGenerator();

	/**
	 * Renders the infographic's pages into the PDF of the book under the folder asset assetId.
	 *
	 * @param titleDesc the title: JSON {"title", "description"} or plain text; may be empty
	 */
	public void generate(File infoartFile, String domain, String assetId, String bookAssetId, String titleDesc,
			boolean folderShared) throws IOException {
		List<List<String>> sections = new ArrayList<>();
		if (titleDesc != null && !titleDesc.isBlank()) {
			List<String> title = new ArrayList<>();
			JsonElement json = parse(titleDesc);
			if (json != null && json.isJsonObject()) {
				for (String key : new String[] { "title", "description" }) {
					if (json.getAsJsonObject().has(key)) title.add(json.getAsJsonObject().get(key).getAsString());
				}
			} else {
				title.add(titleDesc.trim());
			}
			sections.add(title);
		}
		JsonObject infoart = JsonParser.parseString(Files.readString(infoartFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement element : infoart.getAsJsonArray("pages")) {
			JsonObject page = element.getAsJsonObject();
			List<String> lines = new ArrayList<>();
			lines.add(page.has("name") ? page.get("name").getAsString() : "");
			if (page.has("items")) {
				for (JsonElement itemElement : page.getAsJsonArray("items")) {
					JsonObject item = itemElement.getAsJsonObject();
					if (item.has("title")) lines.add(item.getAsJsonObject("title").get("text").getAsString());
					if (item.has("t") && "text".equals(item.get("t").getAsString()) && item.has("value")) lines.add(item.get("value").getAsString());
				}
			}
			sections.add(lines);
		}
		File pdf = File.createTempFile("book", ".pdf");
		try {
			Files.write(pdf.toPath(), Documents.textToPdf(sections, true));
			savePdf(pdf, assetId, bookAssetId, folderShared);
		} catch (PersistentException e) {
			throw new IOException(e);
		} finally {
			pdf.delete();
		}
	}

	private static void savePdf(File pdf, String assetId, String bookAssetId, boolean folderShared) throws PersistentException, IOException {
		WebAssetCriteria existing = new WebAssetCriteria();
		existing.parentId.eq(assetId);
		existing.type.eq("book-pdf");
		existing.setMaxResults(1);
		WebAsset old = existing.uniqueWebAsset();
		WebAssetCriteria bookCriteria = new WebAssetCriteria();
		bookCriteria.assetId.eq(bookAssetId);
		WebAsset book = bookCriteria.uniqueWebAsset();

		WDAssetDTO dto = new WDAssetDTO();
		dto.setId(old == null ? null : old.getAssetId());
		String name = book == null || book.getName() == null ? "book" : book.getName();
		dto.setName((name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + ".pdf");
		dto.setType("book-pdf");
		dto.setContentType("application/pdf");
		dto.setParentId(assetId);
		dto.setIsPublic(folderShared);
		WebAsset saved = WDAssetResource.saveAsset(dto, pdf, null, true, true);

		File bookFile = WDAssetResource.getAssetFile(bookAssetId, false);
		JsonObject bookJson = JsonParser.parseString(Files.readString(bookFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
		bookJson.addProperty("assetPdfIdref", saved.getAssetId());
		Files.writeString(bookFile.toPath(), bookJson.toString(), StandardCharsets.UTF_8);
	}

	private static JsonElement parse(String text) {
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
