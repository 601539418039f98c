package com.vp.vpserver.server.scrum.rest;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vp.vpserver.server.model.PmCell;
import com.vp.vpserver.server.model.PmCellItem;
import com.vp.vpserver.server.model.PmColumn;
import com.vp.vpserver.server.model.PmMap;
import com.vp.vpserver.server.model.PmMapCriteria;
import com.vp.vpserver.server.model.PmRow;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.NotFoundException;

import org.apache.commons.io.FileUtils;
import org.orm.PersistentException;

import app.project.InstanceConfig;
import core.log.Log2;
import lib.io.FileCopier;
import lib.naming.NameValidator;

/**
 * The process maps (customer journey maps) of projects: the rendered image of each map, kept as
 * "processmap/&lt;map id&gt;.png" in the project's folder, and a map as a zip for publishing.
 */
public class ProcessMapResource {

	/** Name of the map's content in the zip of getProcessMapAsZip. */
	private static final String MAP_ENTRY = "map.json";
	/** Name of the map's image in the zip of getProcessMapAsZip. */
	private static final String IMAGE_ENTRY = "image.png";

	private ProcessMapResource() {
	}

	/**
	 * The folder of the project's process map files.
	 */
	private static File getMapFolder(TWProject project) {
		String projectDir = NameValidator.resolvePath(project.getProjectDir(),
				InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false);
		return new File(projectDir, "processmap");
	}

	/**
	 * The rendered image of the map (it may not exist yet, nor its folder).
	 */
	public static File getMapImageFile(TWProject project, int mapId) {
		return new File(getMapFolder(project), mapId + ".png");
	}

	/**
	 * Deletes the process map files of the project (the rendered images). The map records
	 * (PmMap) carry no project, so they stay; a file that can't be deleted is logged.
	 */
	public static void deleteAllMaps(TWProject project) {
		File folder = getMapFolder(project);
		if (folder.exists()) {
			try {
				FileUtils.deleteDirectory(folder);
			} catch (IOException e) {
				Log2.warn(e);
			}
		}
	}

	/**
	 * Writes the map of the current organization as a zip to the stream: "map.json", the map id
	 * with its columns (name, description), rows (name) and cells (name, the work item id of the
	 * activity assigned, items with title and description), each in the order they were made;
	 * and "image.png", the rendered image, when there is one. The stream is finished but not
	 * closed.
	 *
	 * @throws NotFoundException when there is no such project or map
	 */
	public static void getProcessMapAsZip(int projectId, int mapId, OutputStream out) throws PersistentException, IOException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (project == null) {
			throw new NotFoundException("Project #" + projectId + " not found.");
		}
		PmMapCriteria criteria = new PmMapCriteria();
		criteria.mapId.eq(mapId);
		PmMap map = criteria.uniquePmMap();
		if (map == null) {
			throw new NotFoundException("Process map #" + mapId + " not found.");
		}

		JsonObject json = new JsonObject();
		json.addProperty("mapId", map.getMapId());
		JsonArray columns = new JsonArray();
		PmColumn[] mapColumns = map.columns.toArray();
		Arrays.sort(mapColumns, Comparator.comparingInt(PmColumn::getId));
		for (PmColumn column : mapColumns) {
			JsonObject c = new JsonObject();
			c.addProperty("name", column.getName());
			c.addProperty("description", column.getDescription());
			columns.add(c);
		}
		json.add("columns", columns);
		JsonArray rows = new JsonArray();
		PmRow[] mapRows = map.rows.toArray();
		Arrays.sort(mapRows, Comparator.comparingInt(PmRow::getId));
		for (PmRow row : mapRows) {
			JsonObject r = new JsonObject();
			r.addProperty("name", row.getName());
			rows.add(r);
		}
		json.add("rows", rows);
		JsonArray cells = new JsonArray();
		PmCell[] mapCells = map.cells.toArray();
		Arrays.sort(mapCells, Comparator.comparingInt(PmCell::getId));
		for (PmCell cell : mapCells) {
			JsonObject c = new JsonObject();
			c.addProperty("name", cell.getName());
			c.addProperty("activityId", cell.getActivity() == null ? null : cell.getActivity().getActivityId());
			JsonArray items = new JsonArray();
			PmCellItem[] cellItems = cell.items.toArray();
			Arrays.sort(cellItems, Comparator.comparingInt(PmCellItem::getId));
			for (PmCellItem item : cellItems) {
				JsonObject i = new JsonObject();
				i.addProperty("title", item.getTitle());
				i.addProperty("description", item.getDescription());
				items.add(i);
			}
			c.add("items", items);
			cells.add(c);
		}
		json.add("cells", cells);

		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(MAP_ENTRY));
		zip.write(new GsonBuilder().serializeNulls().create().toJson(json).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		File image = getMapImageFile(project, mapId);
		if (image.isFile()) {
			zip.putNextEntry(new ZipEntry(IMAGE_ENTRY));
			InputStream in = new FileInputStream(image);
			try {
				FileCopier.copy(in, zip);
			} finally {
				in.close();
			}
			zip.closeEntry();
		}
		zip.finish();
	}
}
