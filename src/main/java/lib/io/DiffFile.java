package lib.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import common.diff.DiagramChange;
import common.diff.DiagramElementChange;
import common.diff.ModelElementChange;
import core.record.DiffEntry;
import core.record.DiffItem;
import core.record.DiffRecord;
import lib.modelfile.ModelRoot;

/**
 * The change set of one commit (diff.vppdif in a commit's archive): what the commit created,
 * updated and deleted, and the project data of the committed model.
 * <p>
 * The file is UTF-8 JSON:
 * <pre>
 * {
 *   "projectData": "...",
 *   "records": [ {"action": "c", "id": "...", "name": "...", "path": "...", "type": "...", "diagram": false} ],
 *   "items":   [ {"action": "u", "id": "...", "parentId": "...", "path": "...", "type": "...", "data": "..."} ],
 *   "entries": [ {"action": "d", "id": "...", "path": "..."} ]
 * }
 * </pre>
 * The action is 'c' (created), 'u' (updated) or 'd' (deleted). Records are model elements and
 * diagrams ("diagram": true); items are the shapes and connectors on diagrams, whose parentId is
 * the id of the diagram that holds them and whose data is the serialized element; entries are
 * files. A missing section holds nothing, and an empty file is an empty change set.
 */
public class DiffFile {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final File file;
	private final boolean readOnly;
	private Content content;

	private DiffFile(File file, boolean readOnly, Content content) {
		this.file = file;
		this.readOnly = readOnly;
		this.content = content;
	}

	/**
	 * Opens the file for reading.
	 *
	 * @throws UncheckedIOException when the file can't be read or is no diff file
	 */
	public static DiffFile open(File file) {
		return open(file, true);
	}

	/**
	 * Opens the file; with readOnly false, {@link #write(ModelRoot)} can change it.
	 *
	 * @throws UncheckedIOException when the file can't be read or is no diff file
	 */
	public static DiffFile open(File file, boolean readOnly) {
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Content content = text.trim().isEmpty() ? null : GSON.fromJson(text, Content.class);
			return new DiffFile(file, readOnly, content != null ? content : new Content());
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read diff file " + file.getAbsolutePath(), e);
		} catch (JsonParseException e) {
			throw new UncheckedIOException(new IOException("Not a diff file: " + file.getAbsolutePath(), e));
		}
	}

	/**
	 * A new, empty change set for the file, which {@link #write(ModelRoot)} writes.
	 */
	public static DiffFile create(File file) {
		Content content = new Content();
		content.records = new ArrayList<>();
		content.items = new ArrayList<>();
		content.entries = new ArrayList<>();
		return new DiffFile(file, false, content);
	}

	/** Adds a model element or diagram record with the given action. */
	public void addRecord(char action, String id, String name, String path, String type, boolean diagram) {
		Record r = change(new Record(), action, id);
		r.name = name;
		r.path = path;
		r.type = type;
		r.diagram = diagram;
		records().add(r);
	}

	/** Adds a shape or connector item of the diagram parentId with the given action. */
	public void addItem(char action, String id, String parentId, String path, String type, String data) {
		Item i = change(new Item(), action, id);
		i.parentId = parentId;
		i.path = path;
		i.type = type;
		i.data = data;
		items().add(i);
	}

	/** Adds a file entry with the given action. */
	public void addEntry(char action, String id, String path) {
		Entry e = change(new Entry(), action, id);
		e.path = path;
		entries().add(e);
	}

	private static <C extends Change> C change(C change, char action, String id) {
		change.action = String.valueOf(action);
		change.id = id;
		return change;
	}

	/**
	 * All records, model elements and diagrams, with the given action.
	 */
	public DiffRecord[] getRecords(char action) {
		List<DiffRecord> result = new ArrayList<>();
		for (Record r : records()) {
			if (r.is(action)) {
				result.add(new DiffRecord(r.id, r.name, r.path));
			}
		}
		return result.toArray(new DiffRecord[0]);
	}

	/**
	 * The first record with that id, whatever its action.
	 *
	 * @return null when there is none
	 */
	public DiffRecord findRecord(String id) {
		if (id == null) {
			return null;
		}
		for (Record r : records()) {
			if (id.equals(r.id)) {
				return new DiffRecord(r.id, r.name, r.path);
			}
		}
		return null;
	}

	/**
	 * The model element records, diagrams left out, with the given action.
	 */
	public ModelElementChange[] getModelElements(char action) {
		List<ModelElementChange> result = new ArrayList<>();
		for (Record r : records()) {
			if (r.is(action) && !r.diagram) {
				result.add(new ModelElementChange(r.id, r.name, r.type));
			}
		}
		return result.toArray(new ModelElementChange[0]);
	}

	/**
	 * The diagram records with the given action.
	 */
	public DiagramChange[] getDiagrams(char action) {
		List<DiagramChange> result = new ArrayList<>();
		for (Record r : records()) {
			if (r.is(action) && r.diagram) {
				result.add(new DiagramChange(r.id, r.name, r.type));
			}
		}
		return result.toArray(new DiagramChange[0]);
	}

	/**
	 * The items with the given action.
	 */
	public DiffItem[] getItems(char action) {
		List<DiffItem> result = new ArrayList<>();
		for (Item i : items()) {
			if (i.is(action)) {
				result.add(new DiffItem(i.id, i.parentId, i.path, i.data));
			}
		}
		return result.toArray(new DiffItem[0]);
	}

	/**
	 * The items with the given action as diagram elements, each with the id of its diagram.
	 */
	public DiagramElementChange[] getDiagramElements(char action) {
		List<DiagramElementChange> result = new ArrayList<>();
		for (Item i : items()) {
			if (i.is(action)) {
				result.add(new DiagramElementChange(i.id, i.parentId, i.type, i.data));
			}
		}
		return result.toArray(new DiagramElementChange[0]);
	}

	/**
	 * The file entries with the given action.
	 */
	public DiffEntry[] getEntries(char action) {
		List<DiffEntry> result = new ArrayList<>();
		for (Entry e : entries()) {
			if (e.is(action)) {
				result.add(new DiffEntry(e.id, e.path));
			}
		}
		return result.toArray(new DiffEntry[0]);
	}

	/**
	 * The committed model's root with its project data. Changes to it reach the file only through
	 * {@link #write(ModelRoot)}.
	 */
	public ModelRoot getModelRoot() {
		ModelRoot root = new ModelRoot();
		root.setProjectData(content().projectData);
		return root;
	}

	/**
	 * Stores the root's project data in the file, leaving the change lists as they are. The file is
	 * replaced in one step, so a failed write leaves the old content.
	 */
	public void write(ModelRoot root) throws IOException {
		if (readOnly) {
			throw new IOException("Diff file opened read-only: " + file.getAbsolutePath());
		}
		content().projectData = root.getProjectData();
		File temp = File.createTempFile("diff", ".tmp", file.getAbsoluteFile().getParentFile());
		try {
			Files.write(temp.toPath(), GSON.toJson(content).getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			temp.delete();
		}
	}

	/**
	 * Releases the content read. The file itself stays.
	 */
	public void close() {
		content = null;
	}

	private Content content() {
		if (content == null) {
			throw new IllegalStateException("Diff file closed: " + file.getAbsolutePath());
		}
		return content;
	}

	private List<Record> records() {
		Content c = content();
		if (c.records == null) {
			c.records = new ArrayList<>();
		}
		return c.records;
	}

	private List<Item> items() {
		Content c = content();
		if (c.items == null) {
			c.items = new ArrayList<>();
		}
		return c.items;
	}

	private List<Entry> entries() {
		Content c = content();
		if (c.entries == null) {
			c.entries = new ArrayList<>();
		}
		return c.entries;
	}

	// the file's JSON, as Gson reads and writes it
	private static class Content {
		String projectData;
		List<Record> records;
		List<Item> items;
		List<Entry> entries;
	}

	private static class Change {
		String action;
		String id;

		boolean is(char a) {
			return action != null && action.length() == 1 && action.charAt(0) == a;
		}
	}

	private static class Record extends Change {
		String name;
		String path;
		String type;
		boolean diagram;
	}

	private static class Item extends Change {
		String parentId;
		String path;
		String type;
		String data;
	}

	private static class Entry extends Change {
		String path;
	}
}
