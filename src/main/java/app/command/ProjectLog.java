package app.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import core.archive.ArchivedRevision;
import lib.io.DiffFile;
import core.diff.EntryNames;
import lib.io.FileUtil;
import core.filter.PathFilter;
import core.history.HistoryReader;
import core.log.ChangeEntry;
import core.log.Conflict;
import core.log.ItemChangeEntry;
import core.log.LogFile;
import core.model.ImportException;
import core.model.ModelConverter;
import core.record.DiffEntry;
import core.record.DiffItem;
import core.record.DiffRecord;
import core.log.Log2;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class ProjectLog extends LogReader {
	
	final public static int HEADER_LENGTH = 32;
	
	/**
	 * @return the version header, the empty length fields and the check in
	 * information as XML
	 */
	public static String buildCheckinHeader (String user, long time) {
		// Layout: 32-char version header, then right-aligned zero fields of 8 chars each (prefix,
		// count, and diff/count/data twice). That gives 32 + 16 + 48 = 96 chars before the XML.
		StringBuffer sb = new StringBuffer (HEADER_LENGTH);
		String s = getVersionHeader();
		if (s != null)
			sb.append(s);
		
		//Empty lengths
		for (int i = 0; i < PREFIX_LENGTH -1; i++) sb.append(' ');
		sb.append('0');
		for (int i = 0; i < COUNT_LENGTH - 1;	 i++) sb.append(' ');
		sb.append('0');

		//Diff, count and data lengths, twice
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < DIFF_LENGTH - 1; k++) sb.append(' ');
			sb.append('0');
			for (int k = 0; k < COUNT_LENGTH - 1; k++) sb.append(' ');
			sb.append('0');
			for (int k = 0; k < DATA_LENGTH - 1; k++) sb.append(' ');
			sb.append('0');
		}
		
		XmlReader rdr = new XmlReader();
		XmlElement el = rdr.getDocument().createRoot("CheckinLog");
		el.setAttribute("userName", user);
		el.setLongAttribute("time", time);
		
		sb.append(rdr.toXml(false));
		return sb.toString();
	}
	
	private TeamworkService controller = null;
	public static final int PREFIX_LENGTH = 8;
	public static final int COUNT_LENGTH = 8;
	public static final int DIFF_LENGTH = 8;
	public static final int DATA_LENGTH = 8;
	public static final int DESCRIPTION_LENGTH = 8;
	
	public ProjectLog (TeamworkService tws) {
		super();	controller = tws;
	}
	
	public TeamworkService getController() {
		return controller;
	}

	/** Analyzes the content of the given stream, and tries to detect the 
	 * log format that was used for writing it.
	 * @param useBackup receives whether the stream must be opened again
	 * before the detected format reads it.
	 * @param rawHeaderBuffer receives the header read from the stream.
	 * @return format instance, or null, if no format can be used for this
	 * stream to read data from it.
	 */
	private LogFormat detectController(FileInputStream is, boolean useBackup[], byte rawHeaderBuffer[]) {
		try {
			PlainLogFormat plnc = new PlainLogFormat();

			// A stream shorter than the header is read as plain without consuming any bytes, so no
			// reopen is needed.
			if (is.available() < HEADER_LENGTH) {
				useBackup[0] = false; return plnc;
			}
			
			try {
				LogFormat controllers[] = new LogFormat[] {plnc, new BinaryLogFormat()};
				
				is.read(rawHeaderBuffer);
				
				String rawHeader = new String(rawHeaderBuffer).trim();
				LogFormat controller = null;
				
				// There is no break, so when several formats accept the header, the lowest index
				// wins (plain over binary).
				for (int i = controllers.length - 1; i >= 0; i--) {
					if (controllers[i].accepts(rawHeader)) {
						//Controller detected
						controller = controllers[i];
					}
				}
				
				if (controller != null) {
					// The header bytes are already consumed; the format decides whether it needs
					// the stream from byte 0.
					useBackup[0] = controller.requiresReopen();
					return controller;
				}
				else
					useBackup[0] = false;
			}
			catch (Throwable exc) {
				// A failure here may leave an unknown number of bytes consumed, so plain is
				// returned with a reopen.
				Log2.error(exc);	useBackup[0] = true;
				return plnc;
			}
		}
		catch (Exception exc){
			Log2.error(exc);
		}

		// With null, the caller parses the stream as-is, starting after any 32 header bytes
		// already read.
		return null;
	}
	
	/**
	 * Extracts basic informations about a revision, stored only in the log itself.
	 * @param logFile the path to the log file
	 * @param owner receives the user name of the revision.
	 * @param description receives the description of the revision.
	 * @param date receives the time of the revision.
	 * @return false, if the log cannot be read
	 */
	public boolean readLogInfo(
		String logFile,
		String owner[],
		String description[], 
		long date[],
		File outFile,
		int revisionId) {
		
		try
		{
			if (logFile.endsWith(".mmh")) {
				ArchivedRevision hrv = new ArchivedRevision (new File (logFile));
				owner[0] = hrv.getUserName();	description[0] = hrv.getDescription();
				date[0] = hrv.getTime();
				return true;
			}
			else {
				// Only checkSignature is set, so only the XML trailer with user, description and
				// time is read.
				LogFile logf = readProjectLog(outFile, logFile, revisionId, false, false, false, false, true, false);
	
				if (logf == null || logf.getError() != null) {
					return false;
				}
	
				owner[0] = logf.getUserName(); description[0] = logf.getDescription();
				date[0] = logf.getTime();
				
				return true;
			}
		} catch (Exception exc) {
			Log2.warn(exc);
			return false;
		}
	}
	
	/**
	 * Reads a project log file.
	 * @param outFile the file that receives the extracted components of the log, or null
	 * @param logFile path to the project log file
	 * @param revisionId the revision id to set.
	 * @param checkSignature reads the user name, description and time
	 * @param readConflicts reads the conflicts
	 * @return the read log; errors are stored in it
	 */
	public LogFile readProjectLog (
		File outFile, 
		String logFile,
		int revisionId, 
		boolean extractDescription,
		boolean extractModels,
		boolean extractItems,
		boolean extractEntries,
		boolean checkSignature,
		boolean readConflicts) {
	
		String error = null;
		
		LogFile logFile0 = new LogFile();
		logFile0.setRevisionId(revisionId);

		// The zip entry is copied to a temp file because DiffFile.open takes a File. Errors are
		// logged and stored in the returned log.
		if (logFile.endsWith(".dif")) {
			//.dif conventions

			LogFile file;
			File fout = null;
			file = new LogFile();
			
			try {
				fout = File.createTempFile("rev", ".db");
				
				java.util.zip.ZipFile zf = new java.util.zip.ZipFile (logFile);
				
				try {
					java.io.InputStream is = zf.getInputStream(zf.getEntry("diff.vppdif"));
					FileUtil.copyToFile(is, fout);
					is.close();
				}
				finally {
					zf.close();
				}
				
				try {
					loadChangeSets(fout, file);
				}
				finally {
					// The temp file is deleted even if loading fails.
					fout.delete();
				}
			}
			catch (Exception exc) {
				Log2.warn(exc);
				if (fout != null)
					fout.delete();
				file.setError("Error in reading the project log file.");
			}
			
			return file;
		}
		else
		if (logFile.endsWith(".mmh")) {
			// A null result falls through to the stream parsing below.
			LogFile file = new HistoryReader().read(logFile, revisionId, extractDescription, extractModels, extractItems, extractEntries, checkSignature, readConflicts);
			if (file != null)
				return file;
		}
		
		try {
			FileInputStream is = new FileInputStream(logFile);
			boolean backupOpen[] = new boolean[] {false};
			byte lengthBuffer[] = new byte[HEADER_LENGTH];

			LogFormat lg = detectController (is, backupOpen, lengthBuffer);
			if (lg != null) {
				if (backupOpen[0]) {
					is.close();		is = new FileInputStream(logFile);
				}

				Log2.info ("PERSISTENT_CONTROLLER back up is used: "
						+ lg.getClass().getName() + ", " + logFile);

				// lengthBuffer is passed so the format can use the header bytes already read from
				// a stream that was not reopened.
				logFile0 = lg.readLog(outFile, logFile0, is, logFile, 
						extractDescription, extractModels, extractItems, extractEntries, 
						checkSignature, readConflicts, lengthBuffer); 
			}
			else {
				// Fallback layout: an 8-char description length, the description bytes, the
				// content, then the XML trailer.
				try {
					byte prefixBuffer[] = new byte[PREFIX_LENGTH];
					is.read (prefixBuffer);
					int descriptionLength = Integer.parseInt(new String (prefixBuffer).trim());
					// The length is checked before allocating. For example, prefix "     120"
					// reads 120, which must not exceed the available bytes.
					if (descriptionLength < 0 || descriptionLength > is.available())
						throw new IOException("Invalid description length: " + descriptionLength);
					
					if (extractDescription) {
						//Read optional description
						if (descriptionLength > 0) {
							byte descBuf[] = new byte [descriptionLength];
							is.read(descBuf);
							logFile0.setComment(new String (descBuf));
						}
					}
					else {
						// Skipping keeps the stream at the start of the content when the
						// description is not wanted.
						is.skip(descriptionLength);
					}
					
					//Read content of log file
					if (outFile != null)
						//Save data
						extractContent(is, extractModels, extractItems, extractEntries, outFile, 
							getLogName(logFile), logFile0);
					else
						extractContent(is, false, false, false, null, null, logFile0);
					
					// The XML follows the content, so it parses correctly only if extractContent
					// consumed exactly the content.
					if (checkSignature || readConflicts){
						XmlReader rdr = new XmlReader();
						XmlElement el = rdr.parse(is).getRoot();
		
						if (checkSignature) {
							logFile0.setUserName(el.getAttribute("userName"));
							logFile0.setDescription(el.getAttribute("description"));
							logFile0.setTime(el.getLong("time"));
						}
						
						if (readConflicts) {
							//Read conflicts
							Iterator conf = el.getChildren("Conflict");
							if (conf != null) {
								ArrayList l = new ArrayList(5);
								while (conf.hasNext()) {
									XmlElement lel = (XmlElement) conf.next();
									
									Conflict c = new Conflict ();
									c.setModelId(lel.getAttribute("modelId"));
									c.setDescription(lel.getAttribute("description"));
									c.setResolveMethod(lel.getInt("resolveMethod"));
									c.setSubject(lel.getAttribute("subject"));
									c.setType(lel.getByteAttribute("type"));
									
									//Read relatives
									lel = lel.getChild("Relatives", 0);
									if (lel != null) {
										Iterator rels = lel.getChildren("Relative");
										if (rels != null) {
											while (rels.hasNext()) {
												lel = (XmlElement) rels.next();
												// A relative without an id is recorded as an empty
												// string.
												c.addRelative(lel.getAttribute("id", ""));
											}
										}
									}
									
									l.add(c);
								}
							
								int conflictsLen = l.size();
								// With no conflicts, setConflicts is never called.
								if (conflictsLen > 0) {
									Conflict[] array = new Conflict[conflictsLen];
									l.toArray (array);
									
									logFile0.setConflicts(array);
								}
							}
						}
					}
				}
				catch (Throwable exc) {
					// Failures are stored as an error text on the log rather than thrown; the
					// outer catch covers opening and detection.
					Log2.error (exc);
					error = "Error in reading the project log file.";
				}
				finally {
					is.close();
				}
			}
		}
		catch (Throwable exc) {Log2.error(exc);
			error = "Cannot find the project log file.";
		}

		if (error != null) {
			logFile0.setError(error);
		}

		return logFile0;
	}
	
	/**
	 * Reads the records, items and entries of a diff file into the given log.
	 */
	private void loadChangeSets (File toLoad, LogFile dst) {
		// The parent-name cache m is shared by the deleted, updated and created items, so each
		// parent record is searched once.
		DiffFile df = DiffFile.open(toLoad);
		try {
			//Deleted records
			List lst = new ArrayList();
			DiffRecord fer[] = df.getRecords('d');
			for (int i = 0; i < fer.length; i++) {
				ChangeEntry fe = convertRecord(fer[i]);
				fe.markDeleted();
				lst.add(fe);
			}
			dst.setDeletedRecords((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));

			//Updated records
			lst = new ArrayList();
			fer = df.getRecords('u');
			for (int i = 0; i < fer.length; i++) {
				ChangeEntry fe = convertRecord(fer[i]);
				fe.markUpdated();
				lst.add(fe);
			}
			dst.setUpdatedRecords((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));

			//New records
			lst = new ArrayList();
			fer = df.getRecords('c');
			for (int i = 0; i < fer.length; i++) {
				ChangeEntry fe = convertRecord(fer[i]);
				fe.markCreated();
				lst.add(fe);
			}
			dst.setCreatedRecords((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));
			
			//Deleted items
			Map<String, String> m = new HashMap<String, String>();
			lst = new ArrayList();
			DiffItem[] fei = df.getItems('d');
			for (int i = 0; i < fei.length; i++) {
				ItemChangeEntry fe = convertItem(fei[i], m, df);
				fe.markDeleted();
				lst.add(fe);
			}
			dst.setDeletedItems((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));

			//Updated items
			lst = new ArrayList();
			fei = df.getItems('u');
			for (int i = 0; i < fei.length; i++) {
				ItemChangeEntry fe = convertItem(fei[i], m, df);
				fe.markUpdated();
				lst.add(fe);
			}
			dst.setUpdatedItems((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));

			//New items
			lst = new ArrayList();
			fei = df.getItems('c');
			for (int i = 0; i < fei.length; i++) {
				ItemChangeEntry fe = convertItem(fei[i], m, df);
				fe.markCreated();
				lst.add(fe);
			}
			dst.setCreatedItems((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));

			//Deleted entries
			lst = new ArrayList();
			DiffEntry[] fea = df.getEntries('d');
			for (int i = 0; i < fea.length; i++){
				// Only entries go through PathFilter; records and items are never filtered.
				if (PathFilter.isExcluded(fea[i].getPath()))
					continue;
				ChangeEntry fe = convertEntry(fea[i]);
				fe.markDeleted();
				lst.add(fe);
			}
			dst.setDeletedEntries((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));

			//Updated entries
			lst = new ArrayList();
			fea = df.getEntries('u');
			for (int i = 0; i < fea.length; i++){
				if (PathFilter.isExcluded(fea[i].getPath()))
					continue;
				ChangeEntry fe = convertEntry(fea[i]);
				fe.markUpdated();
				lst.add(fe);
			}
			dst.setUpdatedEntries((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));

			//New entries
			lst = new ArrayList();
			fea = df.getEntries('c');
			for (int i = 0; i < fea.length; i++){
				if (PathFilter.isExcluded(fea[i].getPath()))
					continue;
				ChangeEntry fe = convertEntry(fea[i]);
				fe.markCreated();
				lst.add(fe);
			}
			dst.setCreatedEntries((ChangeEntry[]) lst.toArray(new ChangeEntry[lst.size()]));
		}
		finally {
			df.close();
		}
	}
	
	private ChangeEntry convertEntry(DiffEntry e) {
		ChangeEntry ne = new ChangeEntry();
		ne.setId(e.getId());
		ne.setName(EntryNames.getName(e));
		ne.setPath(e.getPath());
		return ne;
	}

	private ItemChangeEntry convertItem(DiffItem e, Map<String, String> m, DiffFile df) {
		ItemChangeEntry ne = new ItemChangeEntry();
		ne.setId(e.getId());
		
		try {
			// If conversion fails, the item is still added, without a name.
			ne.setName(ModelConverter.toElement(e.getData()).getName());
		} catch (ImportException exc) {
			Log2.warn(exc);
		}
		
		ne.setPath(e.getPath());

		//Parent names are cached by parent id
		String g = e.getParentId();
		String p = (String) m.get(g);
		// Parent ids with no record are not cached and leave the parent name null.
		if (p == null) {
			DiffRecord fe = df.findRecord(g);
			if (fe != null) {
				p = fe.getName(); m.put(g, p);
			}
		}
		ne.setParentName(p);
		return ne;
	}
	
	private ChangeEntry convertRecord(DiffRecord e) {
		ChangeEntry f = new ChangeEntry();
		f.setId(e.getId());
		f.setName(e.getName());
		f.setPath(e.getPath());
		return f;
	}

	/**
	 * Pads to HEADER_LENGTH: 8 chars plus 24 spaces gives 32.
	 */
	private static String getVersionHeader () {
		try {
			StringBuffer sb = new StringBuffer (HEADER_LENGTH);
			sb.append ("20050223");
			while (sb.length() < HEADER_LENGTH)
				sb.append(' ');
			return sb.toString();
		}
		catch (Throwable exc) {
			Log2.error(exc);
		}
		return null;
	}
	
	
	/**
	 * 
	 * @param defaultPath file to read, if the log file holds no content
	 * @param logFile
	 * @return null, if content cannot be extracted
	 */
	public String readFileContent(String defaultPath, String logFile) {
		String s = null;
		
		if (logFile != null) {
			// If the archive cannot be read, the stream parsing below is tried.
			if (logFile.endsWith(".mmh")) {
				try {
					ArchivedRevision rv = new ArchivedRevision(new File (logFile));
					return rv.getContent();
				} catch (Exception exc) {
					Log2.warn(exc);
				}
			}
	
			try {
				FileInputStream fis = new FileInputStream (logFile);
				byte lengthBuffer[] = new byte[HEADER_LENGTH];
				boolean backupOpen[] = new boolean[] {false};
	
				LogFormat lg = detectController (fis, backupOpen, lengthBuffer);
				if (lg != null) {
					if (backupOpen[0]) {
						fis.close();	fis = new FileInputStream(logFile);
					}
	
					return lg.readFileContent (fis, defaultPath, lengthBuffer);
				}
				else {
					try {
						byte contentLen[] = new byte [PREFIX_LENGTH],
							buf[];
						int l1;
		
						//Read file content
						fis.read(contentLen);
						// Fallback layout: an 8-char content length followed by that many bytes.
						l1 = Integer.parseInt(new String (contentLen).trim());
						if (l1 < 0 || l1 > fis.available())
							throw new IOException("Invalid content length: " + l1);
		
						buf = new byte[l1];
						fis.read(buf);
		
						s = new String (buf);
					}
					catch (Throwable exc) {
						Log2.error (exc);
					}
					finally {
						fis.close();
					}
				}
			}
			catch (Throwable exc) {
				Log2.error(exc);
			}
			
			// With no content from the log, the result is the text of defaultPath.
			if (s == null && defaultPath != null) {
				File f = new File (defaultPath);
				if (f.exists() && f.isFile()) {
					try {
						s = LogFormat.readDefault(defaultPath);
					}
					catch (Throwable exc) {Log2.error(exc);
						
					}
				}
			}

			return s;
		}
		else
			return s;
	}
		
	private void appendStrings (
		ArrayList valid, 
		boolean createApps, 
		int length, 
		InputStream is) {
		
		String names[] = readNames(createApps, length, is);
		// A null name array adds nothing.
		int count = names == null ? 0 : names.length;
		
		for (int i = 0; i < count; i++) {
			valid.add(names[i]);
		}
	}
}
