/*
 * Finds the local project file for a ProjectKey by mapping the key's id to a server project twId.
 * A static table shared by every instance caches key ids to twIds, and a cached entry is tried
 * first through DiagramLookup. Otherwise getFilePath scans non-deleted server projects, first
 * those whose name matches the key's descriptor and then all of them. For each uncached project it
 * opens the model file, reads and caches its project id, and returns the first path whose id
 * equals the key id. release does nothing.
 */
package app.notify;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;

import java.io.File;
import java.util.Hashtable;

import org.orm.PersistentException;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.log.Log2;
import core.model.ModelFile;
import core.project.ProjectFileProvider;
import core.project.ProjectKey;
import core.project.RootedProjectKey;

public class ProjectFileResolver implements ProjectFileProvider {

    private final LicenseHolder source;
    
    /**
     * Keys are project ids read from model files and values are server twIds. Entries are only
     * ever added here, and the scans in getFilePath hold this table's lock.
     */
    private static Hashtable<String, String> twIdByKey = new Hashtable<String, String>();
    
    public ProjectFileResolver(LicenseHolder from) {
        source = from;
    }
    
    /**
     * <p>Return path of a model file identified by key, if any.
     */
    @Override
    public String getFilePath(ProjectKey key) {
        Integer selectedRootModelId = key instanceof RootedProjectKey ? ((RootedProjectKey) key).getSelectedRootModelId() : null;
        
        // The cache lookup runs outside the lock. When the cached twId finds no file, or the
        // lookup throws, the code falls through to the scans.
        String twId = twIdByKey.get(key.getId());
        if (twId != null) {
            try {
                File file = DiagramLookup.getInstance().findProjectFile(source, twId, new String[1]);
                if (file != null) {
                    return file.getAbsolutePath();
                }
            }
            catch (PersistentException e) {
                Log2.error(e);
            }
        }

        synchronized (twIdByKey) {
            // optimize first by matching descriptor with twsm name
            String descriptor = key.getDescriptor();
            // Example: descriptor models/Shop.vpp gives name Shop, and Shop.vpp also gives Shop. A
            // slash at index 0 is not stripped, so /Shop.vpp keeps /Shop.
            if (descriptor.endsWith(".vpp")) {
                String name = descriptor.substring(0, descriptor.length() - 4);
                int slash = name.lastIndexOf('/');
                if (slash > 0) {
                    name = name.substring(slash + 1);
                }
                try {
                    TWProjectCriteria criteria = new TWProjectCriteria();
                    criteria.Deleted.eq(false);
                    criteria.Name.eq(name);
                    // A name match that finds nothing falls through to the search over all
                    // non-deleted projects.
                    String file = findProjectFile(key.getId(), selectedRootModelId, criteria);
                    if (file != null) {
                        return file;
                    }
                }
                catch (PersistentException e) {
                    Log2.error(e);
                }
            }
            
            // then match by id. 
            try {
                TWProjectCriteria criteria = new TWProjectCriteria();
                criteria.Deleted.eq(false);
                // This second pass may return null, which then becomes getFilePath's result.
                return findProjectFile(key.getId(), selectedRootModelId, criteria);
            }
            catch (PersistentException e) {
                Log2.error(e);
            }
        }
        return null;
    }

    /// return path of first project file whose file id equals the given id
    private String findProjectFile(String twId, Integer selectedRootModelId, TWProjectCriteria byName) {
        TWProject[] prjs = byName.listTWProject();
        if (prjs != null && prjs.length > 0) {
            for (TWProject prj : prjs) {
                // A project whose twId is already a cached value is skipped, since its file was
                // already opened and its id recorded; the cache step at the start of getFilePath
                // covers it.
                if (!twIdByKey.values().contains(prj.getTwId())) {  // skip cached projects
                    try {
                        File file = DiagramLookup.getInstance().findProjectFile(source, prj.getTwId(), new String[1]);
                        if (file != null) {
                            // Every opened model's id is cached even when it does not match, so
                            // later lookups for other keys can hit the cache. The model is closed
                            // in the finally block.
                            ModelFile model = ModelFile.open(file, true, false); 
                            try {
                                String fileId = model.getProjectId();
                                twIdByKey.put(fileId, prj.getTwId());   // cache twId for later
                                if (fileId.equals(twId)) {
                                    return file.getAbsolutePath();
                                }
                            }
                            finally {
                                model.close();
                            }
                        }
                    }
                    catch (PersistentException e) {
                        Log2.error(e);
                    }
                }
            }
        }
        return null;
    }
    
    @Override
    public void release(ProjectKey key) {
        // no impl
    }
}
