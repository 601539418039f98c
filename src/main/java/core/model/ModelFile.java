package core.model;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import lib.archive.ProjectArchive;
import lib.element.ModelElement;
import lib.element.ModelElementSerializer;
import lib.filetype.FileTypeChecker;
import lib.modelfile.ModelRoot;
import lib.modelinfo.ModelReader;
import lib.store.ArchiveWriterImpl;

/**
 * A project file of the desktop tool. A single model file is UTF-8 XML whose root element is the
 * model. The root's child
 * of type Project is the project element, with the project's id as its id attribute and its
 * revision information; the other elements of the model, at any depth, are found by their id
 * attribute.
 * <pre>
 * &lt;Model&gt;
 *   &lt;Project id="..." name="..."&gt;&lt;RevisionInfo .../&gt;&lt;/Project&gt;
 *   &lt;Class id="..." name="..."&gt;...&lt;/Class&gt;
 * &lt;/Model&gt;
 * </pre>
 * A project archive (see lib.filetype.FileTypeChecker) opens read-only, with its project element
 * (its entry project/.project) as the model's only element.
 */
public class ModelFile {

	private static final String PROJECT = "Project";

	private final File file;
	private final boolean readOnly;
	private ModelElement model;

	private ModelFile(File file, boolean readOnly, ModelElement model) {
		this.file = file;
		this.readOnly = readOnly;
		this.model = model;
	}

	/**
	 * Opens the file; with readOnly false, {@link #save(ModelRoot)} can change it.
	 *
	 * @param createIfMissing whether a missing file opens as an empty model, instead of failing
	 * @throws UncheckedIOException when the file can't be read or is no model file
	 */
	public static ModelFile open(File file, boolean readOnly, boolean createIfMissing) {
		if (!file.exists() && createIfMissing) {
			ModelElement model = new ModelElement("Model");
			model.addChild(new ModelElement(PROJECT));
			return new ModelFile(file, readOnly, model);
		}
		try {
			if (FileTypeChecker.isProjectArchive(file)) {
				return new ModelFile(file, true, readArchive(file));
			}
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			return new ModelFile(file, readOnly, ModelConverter.toElement(text));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read model file " + file.getAbsolutePath(), e);
		} catch (ImportException e) {
			throw new UncheckedIOException(new IOException("Not a model file: " + file.getAbsolutePath(), e));
		}
	}

	/** The id of the project the file belongs to; null when it names none. */
	public String getProjectId() {
		ModelElement project = findProject();
		return project == null ? null : project.getAttribute("id");
	}

	/** The model's root element, holding the project element and the model's other elements. */
	public ModelElement getModel() {
		return model;
	}

	/** The model's root, holding the serialized project element; its data is null when it has none. */
	public ModelRoot getModelRoot() {
		ModelRoot root = new ModelRoot();
		ModelElement project = findProject();
		if (project != null) {
			root.setProjectData(ModelElementSerializer.serialize(project));
		}
		return root;
	}

	/**
	 * The element of the model with that id; null when there is none.
	 */
	public ModelElement findElement(String id) {
		return id == null ? null : find(model, id);
	}

	/**
	 * Stores the root's project element in place of the file's one, and writes the file.
	 *
	 * @throws ImportException when the project data is not model data
	 * @throws IllegalStateException when the file was opened read-only (as project archives are)
	 */
	public void save(ModelRoot root) throws IOException, ImportException {
		if (readOnly) {
			throw new IllegalStateException("The model file was opened read-only");
		}
		ModelElement project = root.getProjectData() == null ? null : ModelConverter.toElement(root.getProjectData());
		ModelElement changed = new ModelElement(model.getType());
		for (Map.Entry<String, String> attribute : model.getAttributes().entrySet()) {
			changed.setAttribute(attribute.getKey(), attribute.getValue());
		}
		changed.setText(model.getText());
		boolean replaced = false;
		for (ModelElement child : model.getChildren()) {
			if (!replaced && PROJECT.equals(child.getType())) {
				replaced = true;
				if (project != null) {
					changed.addChild(project);
				}
			} else {
				changed.addChild(child);
			}
		}
		if (!replaced && project != null) {
			changed.addChild(project);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		File tmp = File.createTempFile("model", ".tmp", parent);
		try {
			Files.write(tmp.toPath(), ModelElementSerializer.serialize(changed).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			tmp.delete();
		}
		model = changed;
	}

	/** Lets go of the model. */
	public void close() {
		model = new ModelElement("Model");
	}

	private static ModelElement readArchive(File file) throws IOException, ImportException {
		ProjectArchive archive = new ProjectArchive();
		try {
			if (!archive.load(file, true)) {
				throw new IOException("Not a project archive: " + file.getAbsolutePath());
			}
			ModelElement model = new ModelElement("Model");
			model.addChild(ModelReader.readProject(new ArchiveWriterImpl(archive)));
			return model;
		} finally {
			archive.close();
		}
	}

	private ModelElement findProject() {
		for (ModelElement child : model.getChildren()) {
			if (PROJECT.equals(child.getType())) {
				return child;
			}
		}
		return null;
	}

	private static ModelElement find(ModelElement element, String id) {
		for (ModelElement child : element.getChildren()) {
			if (id.equals(child.getAttribute("id"))) {
				return child;
			}
			ModelElement found = find(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
