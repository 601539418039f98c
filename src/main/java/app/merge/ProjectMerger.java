package app.merge;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.orm.PersistentException;

import app.command.FileHistories;
import app.command.RevisionTree;
import app.report.ProjectSyncer;
import core.log.Log2;
import core.model.ImportException;
import core.model.ModelConverter;
import core.model.ModelFile;
import core.project.Revision;
import core.tree.ContentNode;
import core.tree.RootContainer;
import core.tree.TreeContainer;
import core.tree.TreeNode;
import lib.archive.ProjectArchive;
import lib.element.ModelElement;
import lib.element.ModelElementSerializer;
import lib.filetype.FileTypeChecker;
import lib.io.DiffFile;
import lib.modelfile.ModelRoot;
import lib.modelinfo.RevisionInfoWriter;
import lib.revision.RevisionMetadata;
import lib.store.ArchiveWriterImpl;
import shared.repository.ExternalNode;

/**
 * Prepares a project for a merge of an uploaded project into it, and merges an uploaded project
 * file into the latest revision's. The merge reads the project's revisions from the database, so
 * every revision file of the project (for example one copied in from another server) first gets
 * its revision record.
 * <p>
 * For the merge each model element with an id is a node of the revision's repository tree, whose
 * content is the element without the elements below it that have ids of their own; the tree of
 * the latest revision takes the nodes of the uploaded one (see {@link RevisionTree}).
 */
public class ProjectMerger {

	private ProjectMerger() {
	}

	/**
	 * @param orgId the organization of the project, the current one
	 * @param projectId the TW id of the project
	 */
	public static void prepare(int orgId, String projectId) {
		try {
			TWProject project = TWProjectDAO.loadByTwId(projectId);
			if (project == null) {
				Log2.warn("Merge preparation skipped, no project " + projectId);
				return;
			}
			ProjectSyncer.sync(project.getId(), orgId, System.currentTimeMillis());
		} catch (PersistentException e) {
			Log2.error(e);
		}
	}

	/**
	 * Merges the uploaded project file into the latest revision's and writes the result to target:
	 * a model file, or a project archive (with its file histories) when the upload is one, its
	 * project element carrying the new revision's information. The elements that the merge
	 * creates, updates and deletes are added to changes, which is written.
	 *
	 * @throws java.io.UncheckedIOException when a file is no project file
	 */
	public static void merge(File latest, File upload, File target, DiffFile changes, RevisionMetadata info) throws IOException, ImportException {
		Revision file = read(latest);
		Revision base = read(upload);
		compare(file.getModel().getRoot(), base.getModel().getRoot(), changes);
		new RevisionTree().diff(base, file);
		ModelElement model = toElement(file.getModel().getRoot());
		ModelElement project = null;
		for (ModelElement child : model.getChildren()) {
			if (project == null && "Project".equals(child.getType())) {
				project = child;
			}
		}
		if (project == null) {
			throw new ImportException("The uploaded project has no project element.");
		}
		RevisionInfoWriter.write(info, project);
		if (FileTypeChecker.isProjectArchive(upload)) {
			ProjectArchive archive = new ProjectArchive();
			try {
				archive.load(upload, false);
				new ArchiveWriterImpl(archive).write(project, "project/.project");
				FileHistories.saveFileHistories(archive);
				archive.saveTo(target);
			} finally {
				archive.close();
			}
		} else {
			Files.write(target.toPath(), ModelElementSerializer.serialize(model).getBytes(StandardCharsets.UTF_8));
		}
		ModelRoot root = new ModelRoot();
		root.setProjectData(ModelElementSerializer.serialize(project));
		changes.write(root);
	}

	/** The repository tree of a project file. */
	private static Revision read(File file) {
		ModelFile model = ModelFile.open(file, true, false);
		try {
			Revision revision = new Revision(new Root());
			fill((ExternalNode) revision.getModel().getRoot(), model.getModel(), revision);
			return revision;
		} finally {
			model.close();
		}
	}

	private static void fill(ExternalNode node, ModelElement element, Revision revision) {
		ModelElement own = new ModelElement(element.getType());
		for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
			own.setAttribute(attribute.getKey(), attribute.getValue());
		}
		own.setText(element.getText());
		for (ModelElement child : element.getChildren()) {
			String id = child.getAttribute("id");
			if (id == null) {
				own.addChild(child);
			} else {
				ExternalNode childNode = new ExternalNode(revision);
				childNode.setId(id);
				fill(childNode, child, revision);
				node.addNode(childNode);
			}
		}
		node.setContent(ModelElementSerializer.serialize(own));
	}

	private static ModelElement toElement(TreeNode node) throws ImportException {
		ModelElement element = ModelConverter.toElement(((ContentNode) node).getContent());
		for (TreeNode child : ((TreeContainer) node).getChildren()) {
			element.addChild(toElement(child));
		}
		return element;
	}

	/**
	 * Adds what changed from one tree to the other: shapes and connectors below a diagram (an
	 * element whose type ends with "Diagram") are its items, other elements and diagrams records. A
	 * diagram whose items changed counts as updated.
	 */
	private static void compare(TreeContainer before, TreeContainer after, DiffFile changes) throws ImportException {
		Map<String, Node> old = index(before, null, "", new LinkedHashMap<String, Node>());
		Map<String, Node> now = index(after, null, "", new LinkedHashMap<String, Node>());
		Set<String> recorded = new HashSet<String>();
		Set<String> changedDiagrams = new HashSet<String>();
		for (Map.Entry<String, Node> entry : now.entrySet()) {
			Node was = old.get(entry.getKey());
			if (was == null || !was.content.equals(entry.getValue().content)) {
				add(changes, was == null ? 'c' : 'u', entry.getKey(), entry.getValue(), recorded, changedDiagrams);
			}
		}
		for (Map.Entry<String, Node> entry : old.entrySet()) {
			if (!now.containsKey(entry.getKey())) {
				add(changes, 'd', entry.getKey(), entry.getValue(), recorded, changedDiagrams);
			}
		}
		for (String diagram : changedDiagrams) {
			if (!recorded.contains(diagram) && now.containsKey(diagram)) {
				add(changes, 'u', diagram, now.get(diagram), recorded, changedDiagrams);
			}
		}
	}

	private static void add(DiffFile changes, char action, String id, Node node, Set<String> recorded, Set<String> changedDiagrams) {
		if (node.diagramId != null) {
			changes.addItem(action, id, node.diagramId, node.path, node.element.getType(), node.content);
			changedDiagrams.add(node.diagramId);
		} else {
			changes.addRecord(action, id, node.element.getName(), node.path, node.element.getType(), isDiagram(node.element));
			recorded.add(id);
		}
	}

	private static Map<String, Node> index(TreeContainer parent, String diagramId, String path, Map<String, Node> nodes) throws ImportException {
		for (TreeNode child : parent.getChildren()) {
			Node node = new Node(((ContentNode) child).getContent(), diagramId, path);
			nodes.put(child.getId(), node);
			index((TreeContainer) child, diagramId == null && isDiagram(node.element) ? child.getId() : diagramId, node.path, nodes);
		}
		return nodes;
	}

	private static boolean isDiagram(ModelElement element) {
		return element.getType().endsWith("Diagram");
	}

	/** A node of a tree as the change set tells it. */
	private static class Node {
		final String content;
		final ModelElement element;
		final String diagramId;
		final String path;

		Node(String content, String diagramId, String parentPath) throws ImportException {
			this.content = content;
			this.element = ModelConverter.toElement(content);
			this.diagramId = diagramId;
			String name = element.getName() != null ? element.getName() : element.getType();
			this.path = parentPath.isEmpty() ? name : parentPath + "/" + name;
		}
	}

	/** The root of a repository tree: the model element that holds the others. */
	private static class Root extends ExternalNode implements RootContainer {
		Root() {
			super(null);
		}
	}
}
