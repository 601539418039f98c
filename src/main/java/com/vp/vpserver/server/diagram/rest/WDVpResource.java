/*
 * Serves the JAX-RS endpoints under /vp that report a user's project permissions, list project
 * processes and manage process types, whose .dat files live in a Process folder under the current
 * organization's repository folder. Project lookups merge the user's direct project links with
 * group links, and group grants only ever switch the two permission flags on. Process-type files
 * arrive either as a name in the server temp folder or as base64 inside JSON. Both paths end in
 * createProcessTypeImpl, which copies the file under a fresh name, saves the record and then
 * removes the previously stored file. Every endpoint calls validateAndGetUserInfoId before doing
 * any other work.
 */
package com.vp.vpserver.server.diagram.rest;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWReferencedProject;
import com.vp.vpserver.server.model.VPProcess;
import com.vp.vpserver.server.model.VPProcessCriteria;
import com.vp.vpserver.server.model.VPProcessDAO;
import com.vp.vpserver.server.model.VPProcessType;
import com.vp.vpserver.server.model.VPProcessTypeCriteria;
import com.vp.vpserver.server.model.VPProcessTypeDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.shared.processmap.VpProcessDTO;
import com.vp.vpserver.shared.processmap.VpProcessProjectDTO;
import com.vp.vpserver.shared.processmap.VpProcessTypeDTO;
import com.vp.vpserver.shared.processmap.VpProcessTypeTrapezoidsDTO;
import com.vp.vpserver.shared.processmap.VpTrapezoidInfo;
import com.vp.vpserver.shared.processmap.VpUploadProcessTypeDTO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import app.project.ServerFolders;

import core.log.Log2;
import common.codec.Base64Codec;
import common.trapezoid.TrapezoidFileReader;
import lib.io.FileCopier;
import common.process.ListModelTrapezoid;
import common.process.ProcessTypeDatParser;
import app.project.TempFileStore;

@Path("/vp")
public class WDVpResource extends WDResource {

	/**
	 * Returns the project DTO when the user reaches the project directly or through any group, and
	 * null when neither link exists. A direct link sets both flags from the user record and the
	 * link, and returns at once if both are true. Otherwise group links can only raise flags.
	 * Example: the direct link grants write but not process update, then a group with custom
	 * process canvas sets update, and the loop returns early with both flags true.
	 */
	@GET
	@Path("/project/{projectId}")
	@Produces(MediaType.APPLICATION_JSON)	
	public VpProcessProjectDTO getProject(@PathParam("projectId") String projectId) throws PersistentException {
		
		int userId = validateAndGetUserInfoId();
		
		VpProcessProjectDTO dto = null;
		
		//check user project
		VPUser_TWProjectCriteria criteria = new VPUser_TWProjectCriteria();
		criteria.createVPUserCriteria().createInfoCriteria().userInfoId.eq(userId);
		criteria.createTWProjectCriteria().TwId.eq(projectId);
		// Caps the query at one row before the single-result lookup.
		criteria.setMaxResults(1);
		
		VPUser_TWProject result = criteria.uniqueVPUser_TWProject();
		if (result != null) {
			TWProject project = result.gettWProject();
			dto = toProjectDto(project);
			dto.setUpdateProcessPermission(result.getvPUser().getCustomProcessCanvas());
			dto.setWritePermission(result.getUpdateProject());
			if (dto.isUpdateProcessPermission() && dto.isWritePermission()) {
				return dto;
			}
		}
		
		//check user group project
		VPUserGroup_TWProjectCriteria criteria2 = new VPUserGroup_TWProjectCriteria();
		criteria2.createVPUserGroupCriteria().createUsersCriteria().createInfoCriteria().userInfoId.eq(userId);
		criteria2.createTWProjectCriteria().TwId.eq(projectId);
		
		VPUserGroup_TWProject[] results = criteria2.listVPUserGroup_TWProject();
		if (results != null && results.length > 0) {
			for (VPUserGroup_TWProject result2 : results) {
				// The DTO from a direct link is reused when one exists, so flags it already set
				// are kept and only added to.
				if (dto == null) {
					dto = toProjectDto(result2.gettWProject());
				}
				
				if (result2.getUpdateProject()) {
					dto.setWritePermission(true);
				}
				
				if (result2.getvPUserGroup().getCustomProcessCanvas()) {
					dto.setUpdateProcessPermission(true);
				}
				
				if (dto.isUpdateProcessPermission() && dto.isWritePermission()) {
					return dto;
				}
			}
		}
		
		// Null here means no direct or group link, which getProjectProcesses turns into a 404.
		return dto;
	}
	
	@GET
	@Path("/project/{projectId}/processes")
	@Produces(MediaType.APPLICATION_JSON)	
	public VpProcessDTO[] getProjectProcesses(@PathParam("projectId") String projectId) throws PersistentException {
		// getProject also acts as the access check, so a project the user cannot reach reports 404
		// rather than an empty list.
		if (getProject(projectId) == null) {
			throw new NotFoundException("Project " + projectId + " not found.");
		}
		
		VPProcessCriteria criteria = new VPProcessCriteria();
		criteria.twProjectId.eq(projectId);
		VPProcess[] scrumSprints = criteria.listVPProcess();
		
		VpProcessDTO[] dtos = new VpProcessDTO[scrumSprints.length];
		for (int i = 0; i < scrumSprints.length; i++) {
			dtos[i] = toProcessDto(scrumSprints[i]);
		}
		
		return dtos;
	}
	
	private VpProcessDTO toProcessDto(VPProcess process) {
		VpProcessDTO dto = new VpProcessDTO();
		dto.setProcessId(process.getProcessId());
		dto.setProcessName(process.getName());
		dto.setProcessTypeId(process.getTypeId());
		dto.setProjectId(process.getTwProjectId());
		return dto;
	}
	
	/**
	 * Merges the user's direct project links and every group's project links into one list keyed
	 * by project id, skipping projects that are missing or flagged deleted. The LinkedHashMap
	 * keeps directly linked projects first, in link order, followed by projects found only through
	 * groups. Group links only turn flags on, so a project reached several ways ends with the OR
	 * of all its grants.
	 */
	@GET
	@Path("/projects")
	@Produces(MediaType.APPLICATION_JSON)	
	public VpProcessProjectDTO[] listProjects() throws PersistentException {
		int userId = validateAndGetUserInfoId();
		
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.createInfoCriteria().userInfoId.eq(userId);
		VPUser user = criteria.uniqueVPUser();
		
		Map<String, VpProcessProjectDTO> projectsMap = new LinkedHashMap<String, VpProcessProjectDTO>();
		//extract user projects
		VPUser_TWProject[] userProjects = user.vPUser_TWProject.toArray();
		for (VPUser_TWProject userProject : userProjects) {
			TWProject existingProject = userProject.gettWProject();
			if (existingProject != null && !existingProject.getDeleted()) {				
				VpProcessProjectDTO existingDto = toProjectDto(existingProject);
				// For direct links, process-update permission comes from the user record and write
				// permission from the link itself.
				existingDto.setUpdateProcessPermission(user.getCustomProcessCanvas());
				existingDto.setWritePermission(userProject.getUpdateProject());
				projectsMap.put(existingDto.getProjectId(), existingDto);
			}
		}
		
		//extracts groups project
		VPUserGroup[] groups = user.groups.toArray();
		for (VPUserGroup group : groups) {
			VPUserGroup_TWProject[] groupProjects = group.vPUserGroup_TWProject.toArray();
			for (VPUserGroup_TWProject groupProject : groupProjects) {
				TWProject existingProject = groupProject.gettWProject();
				if (existingProject != null && !existingProject.getDeleted()) {
					// The key is the TwId, the same value toProjectDto stores as projectId, so
					// direct and group entries for one project meet in the same map slot.
					VpProcessProjectDTO existingDto = projectsMap.get(existingProject.getTwId());
					if (existingDto == null) {
						existingDto = toProjectDto(existingProject);
						projectsMap.put(existingDto.getProjectId(), existingDto);
					}
					if (group.getCustomProcessCanvas()) {
						existingDto.setUpdateProcessPermission(true);
					}
					if (group.getUpdateTWProject()) {
						existingDto.setWritePermission(true);
					}
					
				}
			}
		}
		
		return projectsMap.values().toArray(new VpProcessProjectDTO[projectsMap.size()]);
	}
	
	/**
	 * Lists every process type in the database; the result is not filtered by user or project.
	 */
	@GET
	@Path("/process-types")
	@Produces(MediaType.APPLICATION_JSON)
	public VpProcessTypeDTO[] listProcessTypes() throws PersistentException {
		validateAndGetUserInfoId();
		
		VPProcessTypeCriteria criteria = new VPProcessTypeCriteria();
		VPProcessType[] types = criteria.listVPProcessType();
		
		VpProcessTypeDTO[] dtos = new VpProcessTypeDTO[types.length];
		for (int i = 0; i < types.length; i++) {
			dtos[i] = toProcessTypeDto(types[i]);
		}
		
		return dtos;
	}
	
	
	/**
	 * For each process type whose .dat file exists, reads its trapezoids and keeps those whose
	 * process id list contains processTypeId. Types with a null path, a missing file or no
	 * matching trapezoid are left out. Example: of three types, only one file holds two trapezoids
	 * listing the id, so the result is one entry, named after that type, with two VpTrapezoidInfo
	 * items.
	 */
	@GET
	@Path("/process-type/trapezoids")
	@Produces(MediaType.APPLICATION_JSON)
	public VpProcessTypeTrapezoidsDTO[] listProcessTrapezoids(@QueryParam("processTypeId") String processTypeId) throws PersistentException {
		validateAndGetUserInfoId();
		
		List<VpProcessTypeTrapezoidsDTO> processTypesDtos = new ArrayList<VpProcessTypeTrapezoidsDTO>();
		
		VPProcessTypeCriteria criteria = new VPProcessTypeCriteria();
		VPProcessType[] types = criteria.listVPProcessType();
		
		VpProcessTypeDTO[] dtos = new VpProcessTypeDTO[types.length];
		File processFolder = getProcessFolder(); //Process folder
		
		for (int i = 0; i < types.length; i++) {
			if (types[i].getPath() != null) {
				File datFile = new File(processFolder, types[i].getPath());
				
				if (datFile.exists()) {
					ArrayList<ListModelTrapezoid> listModelTrapezoids = TrapezoidFileReader.read(datFile); //get trapezoids within the .dat file
					boolean isFound;
					
					ArrayList<ListModelTrapezoid> compatibleListModelTrapezoids = new ArrayList<ListModelTrapezoid>(); //will have interested trapezoids
					for (ListModelTrapezoid model: listModelTrapezoids) {
						
						isFound = false;
						if (model.getProcessIds() != null) {
							for (String id: model.getProcessIds()) {
								// A null processTypeId matches nothing, because equals(null) is
								// false, so the endpoint then returns an empty array.
								if (id.equals(processTypeId)) {
									isFound = true;
									break;
								}
							}
						}
						
						if (isFound) {
							compatibleListModelTrapezoids.add(model);
						}
					}
					
					if (compatibleListModelTrapezoids.size() > 0) {
						VpProcessTypeTrapezoidsDTO typeTrapezoidsDto = new VpProcessTypeTrapezoidsDTO();
						typeTrapezoidsDto.setName(types[i].getName());
						
						VpTrapezoidInfo[] trapezoidInfos = new VpTrapezoidInfo[compatibleListModelTrapezoids.size()];
						// Copies each kept trapezoid field by field, in the order the file reader
						// returned them.
						for (int j = 0; j < trapezoidInfos.length; j++) {
							trapezoidInfos[j] = new VpTrapezoidInfo();
							
							ListModelTrapezoid model = compatibleListModelTrapezoids.get(j);
							trapezoidInfos[j].setListModelType(model.getListModelType());
							trapezoidInfos[j].setListModelByTaggedValueName(model.getListModelByTaggedValueName());
							trapezoidInfos[j].setListModelBy(model.getListModelBy());
							trapezoidInfos[j].setProcessStepId(model.getProcessStepId());
							trapezoidInfos[j].setDetailStepId(model.getDetailStepId());
							trapezoidInfos[j].setWorkItemId(model.getWorkItemId());
							trapezoidInfos[j].setWorkingRevisionId(model.getWorkingRevisionId());
							trapezoidInfos[j].setNewRevisionId(model.getNewRevisionId());
							trapezoidInfos[j].setProcessIds(model.getProcessIds());
							trapezoidInfos[j].setProcessProjectIdPropName(model.getProcessProjectIdPropName());
							trapezoidInfos[j].setProcessProcessIdPropName(model.getProcessProcessIdPropName());
						}
						
						typeTrapezoidsDto.setListModelTrapezoids(trapezoidInfos);
						
						processTypesDtos.add(typeTrapezoidsDto);
					}
				}
			}
		}
		
		return processTypesDtos.toArray(new VpProcessTypeTrapezoidsDTO[processTypesDtos.size()]);
	}
	
	/**
	 * Answers 404 in three cases: an unknown id, a type with no stored path, or a path whose file
	 * is no longer in the Process folder.
	 */
	@GET
	@Path("/process-type/dat")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public File downloadProcessTypeDat(@QueryParam("processTypeId") String processTypeId) throws PersistentException {
		validateAndGetUserInfoId();
		
		//Retrieve the specific process type by id
		VPProcessTypeCriteria criteria = new VPProcessTypeCriteria();
		criteria.processTypeId.eq(processTypeId);
		VPProcessType type = criteria.uniqueVPProcessType();
		
		if (type == null) {
			throw new NotFoundException("Process type " + processTypeId + " not found.");
		}
		
		if (type.getPath() == null) {
			throw new NotFoundException("Process type " + processTypeId + " dat not found.");
		}
		File processFolder = getProcessFolder(); //Process folder
		File datFile = new File(processFolder, type.getPath());
		if (!datFile.exists()) {
			throw new NotFoundException("Process type " + processTypeId + " dat not found.");
		} else {
			return datFile;
		}
		
	}
	
	/**
	 * The request body is the new name. An unknown id gives 404, and the save runs without an
	 * explicit transaction here.
	 */
	@PUT
	@Path("/process-type/name")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateProcessTypeName(@QueryParam("processTypeId") String processTypeId, String name) throws PersistentException {
		validateAndGetUserInfoId();
		
		//Retrieve the specific process type by id
		VPProcessTypeCriteria criteria = new VPProcessTypeCriteria();
		criteria.processTypeId.eq(processTypeId);
		VPProcessType type = criteria.uniqueVPProcessType();
		
		if (type == null) {
			throw new NotFoundException("Process type " + processTypeId + " not found.");
		} else {
			//Update process type name & save
			type.setName(name);
			VPProcessTypeDAO.save(type);
		}
		
	}
	
	@PUT
	@Path("/process-type/description")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateProcessTypeDescription(@QueryParam("processTypeId") String processTypeId, String description) throws PersistentException {
		validateAndGetUserInfoId();
		
		//Retrieve the specific process type by id
		VPProcessTypeCriteria criteria = new VPProcessTypeCriteria();
		criteria.processTypeId.eq(processTypeId);
		VPProcessType type = criteria.uniqueVPProcessType();
		
		if (type == null) {
			throw new NotFoundException("Process type " + processTypeId + " not found.");
		} else {
			//Update process type description & save
			type.setDescription(description);
			VPProcessTypeDAO.save(type);
		}
		
	}
	
	/**
	 * Deletes every process of the type and then the type itself in one transaction. The .dat file
	 * is removed only after commit, so a rolled-back delete never leaves a record pointing at a
	 * file that is gone. A PersistentException rolls back and is rethrown. The NotFoundException
	 * for an unknown id is not caught here, so it leaves without a rollback.
	 */
	@DELETE
	@Path("/process-type")
	public void deleteProcessType(@QueryParam("processTypeId") String processTypeId) throws PersistentException {
		validateAndGetUserInfoId();
		
		PersistentTransaction t = null;
		
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			
			//Retrieve the specific process type by id
			VPProcessTypeCriteria criteria = new VPProcessTypeCriteria();
			criteria.processTypeId.eq(processTypeId);
			VPProcessType type = criteria.uniqueVPProcessType();
			
			if (type == null) {
				throw new NotFoundException("Process type " + processTypeId + " not found.");
			} else {
				//Delete Processes first
				VPProcessCriteria processCriteria = new VPProcessCriteria();
				processCriteria.typeId.eq(processTypeId);
				VPProcess[] processes = processCriteria.listVPProcess();
				for (VPProcess process: processes) {
					VPProcessDAO.delete(process);
				}
				
				//Delete process type & save
				VPProcessTypeDAO.delete(type);
				
				//Commit changes and delete .dat file from Process folder.
				t.commit();		
				
				// The path is read from the in-memory object, which still holds it after the row
				// is deleted and committed.
				String datPath = type.getPath();
				//Get Process path as File object
				if (datPath != null) {
					File processFolder = getProcessFolder(); //Process folder
					File datFile = new File(processFolder, datPath);
					
					//then delete .dat file
					if (datFile.exists()) {
						datFile.delete();
					}
				}
			}
		} catch (PersistentException e) {
			if (t != null) {
				t.rollback();
			}
			throw e;
		}
		
	}
	
	/**
	 * The request body is a file name relative to the server temp folder. That file is parsed into
	 * a process type and stored through createProcessTypeImpl. A name that resolves outside the
	 * temp folder, such as "../x.dat", is rejected with 400. The temp file is deleted in finally,
	 * whether parsing and storing succeed or fail.
	 */
	@POST
	@Path("/process-type/dat")
	@Consumes(MediaType.APPLICATION_JSON)
	public void uploadProcessType(String fileName, @Context ServletContext context) throws PersistentException {		
		validateAndGetUserInfoId();
		
		// Appending "." gives a File whose canonical path is the temp folder itself, which
		// isInsideFolder uses as the base.
		File tempFolder = new File(ServerFolders.getInstance().getTempFolder(context), ".");
		File tempDatFile = new File(ServerFolders.getInstance().getTempFolder(context), fileName);
		
		boolean insideTempFolder;
		try {
			insideTempFolder = isInsideFolder(tempFolder, tempDatFile);
		} catch (IOException e) {
			Log2.error(e);
			throw new InternalServerErrorException();
		}
		if (!insideTempFolder) {
			throw new WebApplicationException(400);
		}
		
		try {		
			VpProcessTypeDTO dto = ProcessTypeDatParser.parse(TempFileStore.load(tempDatFile)); //get the dto
			// The parser returning null is treated as an invalid upload and answered with 400.
			if (dto == null) {
				throw new WebApplicationException(400);
			} else {
				createProcessTypeImpl(dto, tempDatFile);
			}
			
		} finally {
			tempDatFile.delete();
		}
	}
	
	/**
	 * Creates a type, or updates the existing one with the same id, copying each descriptive field
	 * from the DTO. When a file is given, it is copied into the Process folder and its new name
	 * becomes the path. When an existing type is updated without a file, its path is cleared to
	 * null, and its old file is still deleted after the save. A copy failure throws 500 before the
	 * save call.
	 */
	public void createProcessTypeImpl(VpProcessTypeDTO dto, File tempDatFile) throws PersistentException {
		VPProcessTypeCriteria criteria = new VPProcessTypeCriteria(); 
		criteria.processTypeId.eq(dto.getId());
		
		VPProcessType type = criteria.uniqueVPProcessType();
		String path = null;
		if (type == null) {
			type = VPProcessTypeDAO.createVPProcessType();
			type.setProcessTypeId(dto.getId());
		} else {
			path = type.getPath();
			
			type.setPath(null);
		}
		
		type.setName(dto.getName());
		type.setDescription(dto.getDescription());
		type.setKind(dto.getKind());
		type.setSource(dto.getSource());
		type.setSubKind(dto.getSubKind());
		type.setAuthorProjectId(dto.getAuthorProjectId());
		
		if (tempDatFile != null && tempDatFile.exists()) {
			File processFolder = getProcessFolder(); //Process folder
			processFolder.mkdirs();
			try {
				// createTempFile picks a unique name in the Process folder, so a new upload cannot
				// overwrite another type's file.
				File newDatFile = File.createTempFile("process", ".dat", processFolder); //create the .dat file in the Process folder
				FileCopier.copyFile(tempDatFile, newDatFile); //copy the .dat file into the new location
				type.setPath(newDatFile.getName()); //set the ".dat" path to database
			} catch (Exception e) {
				Log2.error(e);
				throw new InternalServerErrorException();
			}
		}
		
		VPProcessTypeDAO.save(type);
		
		// The old file is removed only after save returns, so a failing save leaves the previously
		// stored file in place.
		if (path != null) {
			File processFolder = getProcessFolder();
			File oldDat = new File(processFolder, path);
			if (oldDat.exists()) {
				oldDat.delete();
			}
		}
	}

	/**
	 * Takes the .dat file as base64 in the JSON body and decodes it into a temp file in the
	 * default temp directory. The upload DTO is then passed as a VpProcessTypeDTO to
	 * createProcessTypeImpl. A null dat field stores metadata only, because the impl receives a
	 * null file.
	 */
	@POST
	@Path("/process-type")
	@Consumes(MediaType.APPLICATION_JSON)
	public void createProcessType(VpUploadProcessTypeDTO dto) throws PersistentException {
		validateAndGetUserInfoId();
		
		File datFile = null;
		
		try {
			if (dto.getDat() != null) {
				//decode base64 dat to file object
				byte[] datByte = Base64Codec.decode(dto.getDat());
				try {
					datFile = File.createTempFile("process", ".dat");
					FileOutputStream datFos = new FileOutputStream(datFile);
					
					try {
						FileCopier.copy(new ByteArrayInputStream(datByte), datFos);
					} finally {
						datFos.close();
					}
				} catch (IOException e) {
					Log2.error(e);
					throw new InternalServerErrorException();
				}
			}
			
			createProcessTypeImpl(dto, datFile);
		} finally {			
			// The decoded temp file is always removed, since createProcessTypeImpl has already
			// copied it into the Process folder.
			if (datFile != null && datFile.exists()) {
				datFile.delete();
			}
		}
		
	}
	
	private VpProcessTypeDTO toProcessTypeDto(VPProcessType type) {
		VpProcessTypeDTO dto = new VpProcessTypeDTO();
		dto.setId(type.getProcessTypeId());
		dto.setName(type.getName());
		dto.setSource(type.getSource());
		dto.setDescription(type.getDescription());
		dto.setKind(type.getKind());
		dto.setSubKind(type.getSubKind());
		dto.setAuthorProjectId(type.getAuthorProjectId());
		return dto;
	}
	
	/**
	 * Referenced project ids are listed in the order the referencedProjects collection returns
	 * them.
	 */
	private VpProcessProjectDTO toProjectDto(TWProject project) {
		VpProcessProjectDTO dto = new VpProcessProjectDTO();
		dto.setProjectId(project.getTwId());
		dto.setProjectName(project.getName());
		dto.setTasifierEnabled(project.getTasifier());
		dto.setUexcelerEnabled(project.getScrum());
		dto.setModifyProcessRevision(project.getModifyProcessRevision());
		dto.setModifyReferencedProjectRevision(project.getModifyReferenceProjectRevision());
		
		TWReferencedProject[] referencedProjects = project.referencedProjects.toArray();
		String[] ids = new String[referencedProjects.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = referencedProjects[i].getTwId();
		}
		dto.setReferencedProjectIds(ids);
		return dto;
	}

	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links before the comparison. A
	 * separator is appended to the base, so a sibling such as /tmp/abc is not taken as inside
	 * /tmp/ab. The folder itself does not count as inside, because its canonical path lacks the
	 * trailing separator.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Recomputed on each call from the current organization, so the folder follows whichever
	 * organization is current at request time.
	 */
	private File getProcessFolder() {
		String repoFolderPath = InstanceConfig.getCurrentOrganization().getRepositoryFolder();
		return new File(repoFolderPath, "Process");
	}
}
