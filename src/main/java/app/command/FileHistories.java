/*
 * Writes a list of the archive's entries, each with a content hash, into the entry
 * project/.fileHistories, and builds a project source for a chosen teamwork revision.
 * saveFileHistories hashes the stream of each entry that FileNames.isIgnored lets through and
 * writes one name:hash line per entry in archive order. It creates the history entry when it is
 * absent. createSource fetches the revision numbers once and hands them to a ResourceResolver,
 * which SourceFactory then uses to read files.
 */
package app.command;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.orm.PersistentException;

import app.user.LicenseHolder;
import core.archive.ArchiveEntry;
import lib.archive.ProjectArchive;
import core.files.FileNames;
import core.format.FileFormat;
import core.model.ProjectSource;
import core.model.SourceContext;
import core.source.SourceFactory;
import core.util.FileHasher;
import core.log.Log2;

public class FileHistories {

    public static void saveFileHistories(ProjectArchive archive) {
        Map<String, String> hashes = new HashMap<String, String>();
        writeFileHistories(archive, hashes);
    }

    private static void writeFileHistories(ProjectArchive archive, Map<String, String> hashes) {
        Collection<String> out = new ArrayList<String>();

        ArchiveEntry[] files = archive.getEntries();
        ArchiveEntry file;
        for (int i = 0, length = (files == null) ? 0 : files.length; i < length; i++) {
            file = files[i];
            String name = file.getName();
            if (FileNames.isIgnored(name)) {
                continue;
            }

            String hash;
            String line;
            // A read or hash failure is logged and recorded as a null hash, so the entry still
            // gets a line, written as name:null, and the loop continues.
            try {
                InputStream in = file.getInputStream();
                try {
                    hash = FileHasher.hash(in);
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                Log2.error(ex);
                hash = null;
            }
            line = name + ":" + hash;
            hashes.put(name, hash);
            out.add(line);
        }

        String[] projectFiles = new String[out.size()];
        out.toArray(projectFiles);

        // An existing history entry is reused; otherwise one is created before writing.
        ArchiveEntry historiesFile = archive.getEntry("project/.fileHistories");
        if (historiesFile == null) {
            historiesFile = archive.createEntry("project/.fileHistories");
        }
        try {
            // Each line ends with the platform line separator, and String.getBytes uses the
            // platform default charset, so the bytes written depend on the machine.
            byte[] separator = System.getProperty("line.separator").getBytes();
            OutputStream historiesOut = historiesFile.getOutputStream();
            try {
                for (int i = 0, length = (out == null) ? 0 : projectFiles.length; i < length; i++) {
                    String s = projectFiles[i];
                    historiesOut.write(s.getBytes());
                    historiesOut.write(separator);
                }
            } finally {
                historiesOut.close();
            }
        } catch (Exception ex) {
            Log2.error(ex);
        }
    }

   /**
    * Creates a project source that reads the given revision of a teamwork project.
    */
    public static ProjectSource createSource(LicenseHolder projectHandle, String projectName, long edition, FileFormat ext, int options, SourceContext am, TeamworkService facade) throws PersistentException {
        // The revision list is read only here, and the resolver keeps this array, so its
        // nextEdition and previousEdition do not see revisions added later.
        int[] realEditions = facade.getRevisions(facade.findProjectHandle(projectHandle, projectName, new String[1]), 0);
        return SourceFactory.create(ext, options, new ResourceResolver(facade, projectHandle, projectName, edition, realEditions), am);
    }

}
