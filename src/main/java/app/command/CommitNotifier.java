/*
 * Builds and mails a per-revision change summary to the watchers of a project. Watchers come
 * either from a user group or from a single user, and only those whose interest is All also get
 * the diagram section. The diff entry inside the sandbox zip is copied to a temporary file, read
 * through DiffFile, and written into parallel plain-text and HTML tables by the row helpers. Every
 * watcher gets the header and the model element section in a separate mail.
 */
package app.command;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectWatcher;
import com.vp.vpserver.server.model.VPServer;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoDAO;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.orm.PersistentException;

import app.install.AuthConfig;
import app.project.InstanceConfig;
import app.project.MailBody;
import app.project.MailMessage;
import app.project.MailSender;

import core.model.ImportException;
import core.model.ModelConverter;
import common.diff.DiagramChange;
import common.diff.DiagramElementChange;
import common.diff.ModelElementChange;
import lib.io.DiffFile;
import lib.io.FileUtil;
import common.model.ModelTypes;
import common.text.HtmlEscaper;
import core.log.Log2;

public class CommitNotifier {
	/**
	 * Does nothing when the sandbox file is missing or the project has no watchers. An IOException
	 * while reading the zip or diff is logged, and the mail still goes out with only the header
	 * part. Mail failures are logged per recipient, and the loop moves on to the next user.
	 */
	public void sendCommitNotification(TWProject project, File sandboxFile, int revisionId, int userInfoId, String commitComment) throws PersistentException {
		if (sandboxFile.exists()) {
			TWProjectWatcher[] watchers = project.projectWatchers.toArray();
			List watcherList = new ArrayList();
			// Users eligible for the diagram section; each recipient is checked against this set
			// when its bodies are built.
			Set diagramWatchers = new HashSet();
			for (int i = 0; i < watchers.length; i++) {
				VPUserGroup group = watchers[i].getUserGroup();
				if (group != null) {
					VPUser[] users = group.users.toArray();
					for (int j = 0; j < users.length; j++) {
						watcherList.add(users[j]);
						// Every member of a watched group takes that watcher entry's interest.
						if (watchers[i].getInterest() == TWProjectWatcher.All) {
							diagramWatchers.add(users[j]);
						}
					}
				}
				else {
					watcherList.add(watchers[i].getUser());
					if (watchers[i].getInterest() == TWProjectWatcher.All) {
						diagramWatchers.add(watchers[i].getUser());
					}
				}
			}
				//end generating watcher list
			if (!watcherList.isEmpty()) {
				StringBuffer baseText = new StringBuffer();
				baseText.append("Project: " + project.getName()).append("\n");
				baseText.append("Revision: " + revisionId).append("\n");
				// userInfoId identifies the committing user, whose name and email appear in the
				// header.
				VPUserInfo userInfo = VPUserInfoDAO.loadByUserInfoId(userInfoId);
				String commitUser = userInfo.getName() + " (" + userInfo.getEmail() + ")";
				baseText.append("Commit at: ")
					.append(new SimpleDateFormat("dd/MM/yyyy").format(new Date())).append(" by ").append(commitUser)
					.append("\n");
				baseText.append("Commit comment:\n" + commitComment).append("\n\n");

				// The HTML header is the escaped plain header, with any &#10; entities in it
				// turned into <br> so that its line breaks show in HTML.
				StringBuffer baseHtml = new StringBuffer(
					HtmlEscaper.escape(baseText.toString(), true).replaceAll("&#10;", "<br>"));
				StringBuffer modelElementText = new StringBuffer();
				StringBuffer diagramText = new StringBuffer();
				StringBuffer modelElementHtml = new StringBuffer();
				StringBuffer diagramHtml = new StringBuffer();
				try {
					ZipFile zipFile = new ZipFile(sandboxFile);
					try {
						// Only the diff.vppdif entry is read; a sandbox without it yields a mail
						// with the header alone.
						ZipEntry diffEntry = zipFile.getEntry("diff.vppdif");
						if (diffEntry != null) {
							// DiffFile.open takes a File, so the entry is copied to a temporary
							// file first; the finally below deletes that file even when parsing
							// fails.
							File diffFile = File.createTempFile("vptw", ".vppdif");
							try {
								FileUtil.copyToFile(zipFile.getInputStream(diffEntry), diffFile);
								DiffFile diff = DiffFile.open(diffFile);
								try {
								// Diagram changes are only gathered when at least one recipient
								// will see them.
								if (!diagramWatchers.isEmpty()) {
									DiagramElementChange[] createdDiagramItems = diff.getDiagramElements('c');
									List itemList = new ArrayList();
									// Maps each element change to its action label; the created,
									// updated and deleted loops fill one list in that order.
									Map actionMap = new HashMap();
									if (createdDiagramItems.length > 0) {
										for (int i = 0; i < createdDiagramItems.length; i++) {
											itemList.add(createdDiagramItems[i]);
											actionMap.put(createdDiagramItems[i], "Created");
										}
									}
									DiagramElementChange[] updatedDiagramItems = diff.getDiagramElements('u');
									if (updatedDiagramItems.length > 0) {
										for (int i = 0; i < updatedDiagramItems.length; i++) {
											itemList.add(updatedDiagramItems[i]);
											actionMap.put(updatedDiagramItems[i], "Updated");
										}
									}
									DiagramElementChange[] deletedDiagramItems = diff.getDiagramElements('d');
									if (deletedDiagramItems.length > 0) {
										for (int i = 0; i < deletedDiagramItems.length; i++) {
											itemList.add(deletedDiagramItems[i]);
											actionMap.put(deletedDiagramItems[i], "Deleted");
										}
									}

									if (!itemList.isEmpty()) {
										diagramText.append("Modified Diagram\n");
										diagramHtml.append("<b>Modified Diagram</b><br>");
										diagramText.append("Name\tType\tAction\n");
										diagramHtml.append(
												"<table border=\"1\" width=\"100%\" style=\"border-collapse: collapse;\">"
												+ "<tr><th>Name</th><th>Type</th><th>Action</th></tr>");
										// Sorting by diagram id puts each diagram's elements into
										// one run, which the loop below needs so that it prints
										// one diagram header per run. Collections.sort is stable,
										// so within a diagram, created items stay ahead of updated
										// and deleted ones.
										Collections.sort(itemList, new ItemNameComparator(this));
										
										// Indexes the changed diagrams by id for the header rows
										// and records each diagram's action. An element whose
										// diagram id is in none of the three lists gets an
										// unknown-diagram line instead of a header row.
										Map nameDiagramMap = new HashMap();
										Map diagramActionMap = new HashMap();
										DiagramChange[] createdDiagrams = diff.getDiagrams('c');
										if (createdDiagrams != null) {
											for (int i = 0; i < createdDiagrams.length; i++) {
												nameDiagramMap.put(createdDiagrams[i].getId(), createdDiagrams[i]);
												diagramActionMap.put(createdDiagrams[i], "Created");
											}
										}
										DiagramChange[] updatedDiagrams = diff.getDiagrams('u');
										if (updatedDiagrams != null) {
											for (int i = 0; i < updatedDiagrams.length; i++) {
												nameDiagramMap.put(updatedDiagrams[i].getId(), updatedDiagrams[i]);
												diagramActionMap.put(updatedDiagrams[i], "Updated");
											}
										}
										DiagramChange[] deletedDiagrams = diff.getDiagrams('d');
										if (deletedDiagrams != null) {
											for (int i = 0; i < deletedDiagrams.length; i++) {
												nameDiagramMap.put(deletedDiagrams[i].getId(), deletedDiagrams[i]);
												diagramActionMap.put(deletedDiagrams[i], "Deleted");
											}
										}

										// Holds the diagram id of the current run, and a header is
										// written whenever the id changes. For example, sorted
										// items with ids A, A, B give a header for A, two item
										// rows, then a header for B and one row.
										String currentDiagramName = null;
										Iterator iterator = itemList.iterator();
										while (iterator.hasNext()) {
											DiagramElementChange item = (DiagramElementChange)iterator.next();
											if (currentDiagramName == null || !currentDiagramName.equals(item.getDiagramId())) {
												DiagramChange d = (DiagramChange)nameDiagramMap.get(item.getDiagramId());
												if (d == null) {
													diagramText.append("<Unknown diagram>\n");
													diagramHtml.append("&lt;Unknown diagram&gt;<br>");
												} else {
													appendTextRow(diagramText, d.getName(), ModelTypes.getInstance().getTypeName(d.getType()), (String)diagramActionMap.get(d));
													appendHtmlRow(diagramHtml, d.getName(), ModelTypes.getInstance().getTypeName(d.getType()), (String)diagramActionMap.get(d));
												}
												currentDiagramName = item.getDiagramId();
											}
											
											// Item rows are indented under their diagram header,
											// and the name comes from parsing the element data
											// carried by the change.
											appendTextRow(diagramText, "  " + getItemDisplayName(item), escapeText(item.getType()), (String)actionMap.get(item));
											appendHtmlRow(diagramHtml, "    " + getItemDisplayName(item), escapeText(item.getType()), (String)actionMap.get(item));
										}
										
										diagramText.append("\n");
										diagramHtml.append("</table><br>");
									}
								}
								ModelElementChange[] createdElements = diff.getModelElements('c');
								ModelElementChange[] updatedElements = diff.getModelElements('u');
								ModelElementChange[] deletedElements = diff.getModelElements('d');
								// The model element section is built only when at least one
								// element changed, and every watcher receives it.
								if (createdElements.length > 0 || updatedElements.length > 0 || deletedElements.length > 0) {
									modelElementText.append("Modified Model Element\n");
									modelElementHtml.append("<b>Modified Model Element</b><br>");
									modelElementText.append("Name\tType\tAction\n");
									modelElementHtml.append(
											"<table border=\"1\" width=\"100%\" style=\"border-collapse: collapse;\">"
											+ "<tr><th>Name</th><th>Type</th><th>Action</th></tr>");
									if (createdElements.length > 0) {
										for (int i = 0; i < createdElements.length; i++) {
											appendTextRow(modelElementText, getElementDisplayName(createdElements[i]),
													escapeText(createdElements[i].getType()), "Created");
											appendHtmlRow(modelElementHtml, getElementDisplayName(createdElements[i]),
												escapeText(createdElements[i].getType()), "Created");
										}
									}
									if (updatedElements.length > 0) {
										for (int i = 0; i < updatedElements.length; i++) {
											appendTextRow(modelElementText, getElementDisplayName(updatedElements[i]),
												escapeText(updatedElements[i].getType()), "Updated");
											appendHtmlRow(modelElementHtml, getElementDisplayName(updatedElements[i]),
												escapeText(updatedElements[i].getType()), "Updated");
										}
									}
									if (deletedElements.length > 0) {
										for (int i = 0; i < deletedElements.length; i++) {
											appendTextRow(modelElementText, getElementDisplayName(deletedElements[i]),
												escapeText(deletedElements[i].getType()), "Deleted");
											appendHtmlRow(modelElementHtml, getElementDisplayName(deletedElements[i]),
												escapeText(deletedElements[i].getType()), "Deleted");
										}
									}
									modelElementText.append("\n");
									modelElementHtml.append("</table>");
								}
								}
								finally {
									diff.close();
								}
							}
							finally {
								diffFile.delete();
							}
						}
					}
					finally {
						zipFile.close();
					}
				}
				catch (IOException e) {
					Log2.logException(e);
				}
			
				// One message object is reused, and its body and recipients are overwritten for
				// each user before sending.
				MailMessage message = new MailMessage();
				message.subject = "Project \"" + project.getName() + "\" change summary for revision " + revisionId;
				Iterator iterator = watcherList.iterator();
				while (iterator.hasNext()) {
					VPUser user = (VPUser)iterator.next();
					// Each watcher gets a separate mail addressed only to them, so the diagram
					// part reaches only watchers in diagramWatchers.
					String userEmail = user.getInfo().getEmail();
			
					String textBody = baseText.toString();
					String htmlBody = baseHtml.toString();
					if (diagramWatchers.contains(user)) {
						//Add diagram diff
						textBody += diagramText.toString();
						htmlBody += diagramHtml.toString();
					}
					{
						//Add model element diff
						textBody += modelElementText.toString();
						htmlBody += modelElementHtml.toString();
					}
			
					if (!textBody.isEmpty()) {
						message.body = new MailBody(message);
						message.body.text = textBody;
						message.body.html = htmlBody;
			
						VPServer server;
						try {
							message.toRecipients = InternetAddress.parse(userEmail);
							server = AuthConfig.getServer();
							// In cloud mode the sender carries a fixed display name next to the
							// mail server's address; otherwise the bare address is used.
							if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
								message.sender = new InternetAddress(server.getMailServerEmail(), "Acme Cloud Team");
							}
							else {
								message.sender = new InternetAddress(server.getMailServerEmail());
							}
							MailSender.send(message);
						}
						catch (MessagingException ex1) {
							Log2.logException(ex1);
						}
						catch (UnsupportedEncodingException ex1) {
							Log2.logException(ex1);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes one tab-separated Name, Type, Action line.
	 */
	private void appendTextRow(StringBuffer diagramText, String object, String element, String action) {
		diagramText.append(object).append("\t").append(element).append("\t").append(action).append("\n");
	}
	/**
	 * Writes one table row, escaping every cell so that names containing markup characters stay
	 * text inside the table.
	 */
	private void appendHtmlRow(StringBuffer diagramHtml, String object, String element, String action) {
		diagramHtml.append("<tr><td>").append(HtmlEscaper.escape(object, true))
			.append("</td><td>").append(HtmlEscaper.escape(element, true))
			.append("</td><td>").append(HtmlEscaper.escape(action, true))
			.append("</td></tr>");
	}

	/**
	 * Returns the type name ModelTypes gives for s; no escaping is done here, because
	 * appendHtmlRow does the HTML escaping.
	 */
	private String escapeText(String s) {
		return ModelTypes.getInstance().getTypeName(s);
	}

	/**
	 * Parses the change's serialized element data with ModelConverter to read its name. A parse
	 * failure is logged and, like a null or empty name, shown as <Unnamed>.
	 */
	private String getItemDisplayName(DiagramElementChange item) {
		String name = item.getData();
		String itemName = null;
		try {
			itemName = ModelConverter.toElement(name).getName();
		}
		catch (ImportException ex) {
			Log2.logException(ex);
		}
		if (itemName == null || itemName.length() == 0) {
			itemName = "<Unnamed>";
		}
		return itemName;
	}

	/**
	 * Uses the name stored on the change itself, and falls back to <Unnamed> when it is null or
	 * empty.
	 */
	private String getElementDisplayName(ModelElementChange element) {
		String modelElementName = element.getName();
		if (modelElementName == null || modelElementName.length() == 0) {
			modelElementName = "<Unnamed>";
		}
		return modelElementName;
	}
}
