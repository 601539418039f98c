/*
 * Declares the operations a client session uses on the server: creating license holders, opening,
 * saving, locking, branching and deleting projects, reading elements, revisions, users and views,
 * running reports, and importing or exporting project data. Most methods take a LicenseHolder as
 * their first argument, so a caller first obtains one from one of the four createLicenseHolder
 * methods and then passes it to every per-session call. The remaining methods need no holder and
 * cover service-wide state such as availability, initialization, the shared managers, total size,
 * reset and shutdown. exportFile and buildExportFile are the only methods that declare a checked
 * exception, PersistentException.
 */
package app.user;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.orm.PersistentException;

import app.project.FileOperationBatch;
import app.command.CommitRequest;
import app.command.LicenseDetails;
import app.command.StatusRequest;
import app.command.TagRequest;
import app.license.LicenseEntry;

import app.model.ModelOption;

import core.service.AppConfig;
import core.service.AuditManager;
import core.protocol.BranchRequest;
import core.protocol.BranchResponse;
import core.service.DiagramRequest;
import core.service.DiagramResult;
import core.service.ElementInfo;
import core.service.ElementKey;
import core.service.ElementProperty;
import core.service.ElementResult;
import core.service.ExportRequest;
import core.service.ExportResult;
import core.service.FlowRegistry;
import core.protocol.GroupInfo;
import core.service.ImportOptions;
import core.service.ImportResult;
import app.project.KeyStore;
import core.service.KeyStoreResult;
import core.service.LicenseInfo;
import core.protocol.MergeResult;
import core.protocol.MergeTwFileRequest;
import core.protocol.MergeTwFileResult;
import platform.pluginloader.PluginManager;
import core.service.ProgressCallback;
import core.service.ProjectFileRequest;
import core.protocol.ProjectFileResult;
import core.service.ProjectFolder;
import core.service.ProjectAccessRequest;
import core.service.ProjectAccessResult;
import core.service.ProjectInfoRequest;
import core.service.ProjectInfoResult;
import core.service.ProjectOpenResult;
import core.service.ProjectOptions;
import core.service.ProjectRef;
import core.protocol.ProjectSaveRequest;
import core.service.ProjectStatus;
import core.service.ReportManager;
import core.service.ReportRequest;
import core.service.ReportResult;
import core.protocol.RevisionListResult;
import core.protocol.SaveResult;
import core.service.ServerManager;
import core.service.StatusResult;
import core.service.TagResult;
import core.service.TemplateManager;
import core.protocol.UploadRequest;
import core.protocol.UserInfo;
import core.model.ProcessActionResultData;
import core.process.ProjectDetails;
import core.process.ProjectImportResult;
import core.process.ProjectInfo;
import core.view.ViewResult;
import core.report.ReportParam;
import core.document.ProjectDocument;
import core.model.ModelEntry;
import core.field.ColumnInfo;
import core.field.FieldInfo;
import core.field.FieldValue;
import core.field.FilterInfo;
import core.field.OptionInfo;
import core.field.TypeInfo;

public interface RemoteService {
    /**
     * The six trailing booleans are positional, so swapping two of them still compiles; revision
     * is a primitive int here, unlike the Integer revisions of findElementInfo and exportFile,
     * which also admit null.
     */
    public ProjectOpenResult openProject(LicenseHolder holder, String projectId, int revision, boolean readOnly, boolean lock, boolean loadModels, boolean loadDiagrams, boolean loadFiles, boolean overwrite);

    /**
     * Fullest of the holder factories; guest and timeout are boxed, so the signature accepts null
     * for them, while autoLogin is a primitive and must always be given.
     */
    public LicenseHolder createLicenseHolder(String userId, String password, String clientName, String clientVersion, String machineId, String[] products, String edition, String language, String ipAddress, Boolean guest, Integer timeout, LicenseDetails details, boolean autoLogin);

    /**
     * Variant that adds a key string but has no machine id, edition, language, guest, timeout or
     * details arguments.
     */
    public LicenseHolder createLicenseHolderFromKey(String userId, String password, String clientName, String clientVersion, String[] products, String key, String ipAddress);

    /**
     * Smallest holder factory: only credentials, products and the auto-login flag.
     */
    public LicenseHolder createLicenseHolderForUser(String userId, String password, String[] products, boolean autoLogin);

    /**
     * Looks an element up by a plain string id and an Integer revision, whereas getElement and
     * getElementName take an ElementKey.
     */
    public ElementInfo findElementInfo(LicenseHolder holder, Integer revision, String elementId);

    public boolean isConnected(LicenseHolder holder);

    public ElementResult getElement(LicenseHolder holder, ElementKey key);

    /**
     * Unlike buildExportFile, this takes a revision and a compress flag; both return a
     * java.io.File rather than a result object.
     */
    public File exportFile(LicenseHolder holder, String projectId, Integer revision, String[] elementIds, boolean compress) throws PersistentException;

    public File buildExportFile(LicenseHolder holder, String projectId, String[] elementIds) throws PersistentException;

    public boolean isReadOnly(LicenseHolder holder);

    public boolean isLocked(LicenseHolder holder);

    /**
     * Takes no holder, so it answers for the whole service rather than one session.
     */
    public LicenseHolder[] getHolders();

    public boolean isActive(LicenseHolder holder);

    /**
     * Paired with isActive, which only reads the flag; this one changes it and reports the outcome
     * as a boolean.
     */
    public boolean updateActive(LicenseHolder holder, boolean active);

    /**
     * The only method here that takes a ProgressCallback, alongside a timestamp and a major and
     * minor number.
     */
    public AppConfig createAppConfig(LicenseHolder holder, String name, long timestamp, int major, int minor, ProgressCallback callback);

    public FlowRegistry getFlow(LicenseHolder holder, ElementKey key);

    /**
     * The flag is a plain int, so the set of valid values is not fixed by this signature.
     */
    public void setElementFlag(LicenseHolder holder, int flag, ElementKey key, boolean value);

    public String getElementName(LicenseHolder holder, ElementKey key);

    public UserInfo[] getUsers(LicenseHolder holder);

    public GroupInfo[] getUserGroups(LicenseHolder holder);

    /**
     * Takes the same ProjectSaveRequest type as saveProject and saveProjectFiles.
     */
    public Integer getProjectRevision(LicenseHolder holder, ProjectSaveRequest request);

    public SaveResult saveProject(LicenseHolder holder, ProjectSaveRequest request);

    /**
     * Same request as saveProject plus three separate files, any of which the signature allows to
     * be null.
     */
    public SaveResult saveProjectFiles(LicenseHolder holder, ProjectSaveRequest request, File projectFile, File modelFile, File attachmentFile);

    /**
     * Saves by project name with a comment and a branch string instead of a ProjectSaveRequest.
     */
    public SaveResult saveProjectByName(LicenseHolder holder, String projectName, String comment, String branch);

    /**
     * Both bounds are Integer, so a caller can leave either end of the range as null.
     */
    public RevisionListResult getRevisions(LicenseHolder holder, String projectId, Integer fromRevision, Integer toRevision);

    public ElementResult getElementByName(LicenseHolder holder, String name, int revision);

    public DiagramResult createDiagram(LicenseHolder holder, DiagramRequest request);

    public void removeRevision(LicenseHolder holder, String projectId, int revision);

    public LicenseInfo commit(LicenseHolder holder, CommitRequest request);

    /**
     * lockProject and unlockProject name the project by id, whereas isLocked takes only the
     * holder.
     */
    public void lockProject(LicenseHolder holder, String projectId);

    public void unlockProject(LicenseHolder holder, String projectId);

    public void deleteProject(LicenseHolder holder, String projectId);

    public ProjectFolder getProjectFolder(LicenseHolder holder, String path);

    public BranchResponse createBranch(LicenseHolder holder, BranchRequest request);

    public KeyStoreResult findKeyStore(LicenseHolder holder, KeyStore keyStore);

    public MergeResult mergeUpload(LicenseHolder holder, UploadRequest request);

    public ProjectAccessResult accessProject(LicenseHolder holder, ProjectAccessRequest request);

    public boolean isRunning(LicenseHolder holder);

    /**
     * Needs no holder, so it checks a name without any session state.
     */
    public boolean isValidName(String name);

    public ElementProperty getElementProperty(LicenseHolder holder, ElementKey key, String propertyName);

    public ReportResult runReport(LicenseHolder holder, ReportRequest request);

    /**
     * isAvailable and the five manager getters that follow take no holder and describe the service
     * as a whole.
     */
    public boolean isAvailable();

    public AuditManager getAuditManager();

    public TemplateManager getTemplateManager();

    public PluginManager getPluginManager();

    public ReportManager getReportManager();

    public ServerManager getServerManager();

    /**
     * includeBackups chooses whether backup data is added to the returned byte total.
     */
    public long getTotalSize(boolean includeBackups);

    public void deleteFiles(File[] files);

    public ProjectStatus getProjectStatus(LicenseHolder holder);

    public ProjectInfoResult getProjectInfo(LicenseHolder holder, ProjectInfoRequest request);

    public void reload(LicenseHolder holder);

    public void close(LicenseHolder holder);

    public void setPriority(LicenseHolder holder, int priority);

    public int getPriority(LicenseHolder holder);

    public ModelEntry[] getModelEntries(LicenseHolder holder);

    /**
     * Needs a holder, whereas setModelOptions below applies the same entry and option arrays
     * without one.
     */
    public void setModelEntries(LicenseHolder holder, ModelEntry[] entries, ModelOption[] options);

    public void setModelOptions(ModelEntry[] entries, ModelOption[] options);

    public ProjectFileResult getProjectFile(LicenseHolder holder, ProjectFileRequest request);

    /**
     * Takes a servlet request directly, tying this interface to the javax.servlet API.
     */
    public String getRequestParam(HttpServletRequest request, String name);

    /**
     * isInitialized and setInitialized read and write one flag without a holder.
     */
    public boolean isInitialized();

    public void setInitialized(boolean initialized);

    public LicenseEntry[] getLicenseEntries();

    public ProjectRef getProjectRef(LicenseHolder holder, ProjectOptions options);

    public ExportResult exportProject(LicenseHolder holder, ExportRequest request);

    public ViewResult getViewResult(LicenseHolder holder, String projectId, int revision, String viewId);

    /**
     * Same result type as getViewResult, but the view is chosen by ReportParam values instead of a
     * revision and view id.
     */
    public ViewResult getViewResultByParams(LicenseHolder holder, String projectId, ReportParam[] params);

    public StatusResult getStatus(LicenseHolder holder, StatusRequest request);

    public TagResult getTag(LicenseHolder holder, TagRequest request);

    public MergeTwFileResult mergeTwFile(LicenseHolder holder, MergeTwFileRequest request);

    public ImportResult importProject(LicenseHolder holder, String projectName, ImportOptions options);

    public void shutdown();

    /**
     * Looks a save result up by a string id alone, with no holder.
     */
    public SaveResult loadSaveResult(String id);

    public ProjectDetails getProjectDetails(LicenseHolder holder, String projectId);

    public ProjectInfo getProjectInfoByName(LicenseHolder holder, String projectName);

    public long getSize(LicenseHolder holder, String projectId, int revision);

    public FileOperationBatch getFileOperationBatch(LicenseHolder holder, String projectId, int revision);

    /**
     * Overwrite flag, project id, the field, type, column and filter arrays, one OptionInfo and
     * the source file all travel in a single call.
     */
    public ProjectImportResult importProjectFile(LicenseHolder holder, int revision, boolean overwrite, String projectId, FieldInfo[] fieldInfos, FieldValue[] fieldValues, TypeInfo[] typeInfos, ColumnInfo[] columns, FilterInfo[] filters, OptionInfo option, File file);

    /**
     * The backup is chosen by a long timestamp rather than a revision number.
     */
    public File getBackupFile(LicenseHolder holder, String projectId, long timestamp);

    public void removeFile(LicenseHolder holder, String path);

    public void reset();

    public ProjectDocument getProjectDocument(LicenseHolder holder, String projectId);

    /**
     * Three lookups for process results: by project, process and action ids; by project and type;
     * or by a name alone.
     */
    public ProcessActionResultData[] getProcessResults(LicenseHolder holder, String projectId, String processId, String actionId);

    public ProcessActionResultData[] getProcessResultsByType(LicenseHolder holder, String projectId, String type);

    public ProcessActionResultData[] getProcessResultsForName(LicenseHolder holder, String name);

    /**
     * Fourth holder factory; like createLicenseHolder it has a machine id, but it has no edition,
     * language or details.
     */
    public LicenseHolder createLicenseHolderWithOptions(String userId, String password, String clientName, String clientVersion, String machineId, String[] products, boolean autoLogin);
}
