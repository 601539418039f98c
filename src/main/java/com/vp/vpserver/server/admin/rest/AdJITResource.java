/*
 * Serves the admin REST endpoints under /jit that list, upload, delete, download and change the
 * visibility of work-item activities, each stored as a zip archive in a per-type folder with a
 * matching PmActivity row. An upload names a file in the server temp folder. importJITActivity
 * unpacks that outer zip into temp files and reads each inner archive's info.xml through
 * readActivityInfo. It then enforces the evaluation limit, copies accepted archives into the type
 * folder, builds thumbnails and saves rows in one transaction. Replacing or deleting a row queues
 * its data, thumbnail and .svg files and removes them only after commit, so a rollback leaves them
 * on disk.
 */
package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.PmActivity;
import com.vp.vpserver.server.model.PmActivityCriteria;
import com.vp.vpserver.server.model.PmActivityDAO;
import com.vp.vpserver.server.model.PmCell;
import com.vp.vpserver.server.model.PmCellCriteria;
import com.vp.vpserver.server.model.PmCellDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.shared.admin.AdActivityDTO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.ActivityInfo;
import app.project.ServerFolders;
import app.project.InstanceConfig;
import app.report.ImageScaler;
import app.report.ScaleQuality;
import app.report.ScaleFit;

import core.log.Log2;
import common.util.Collator;
import common.version.VersionConstants;
import java.io.BufferedInputStream;
import lib.io.FileCopier;
import java.io.BufferedOutputStream;
import core.util.FileHasher;

@Path("/jit")
public class AdJITResource extends AdResource {
	
	/**
	 * Injected by JAX-RS for each request and read by the login and permission checks of every
	 * guarded endpoint.
	 */
	@Context
	HttpServletRequest request;
	
	@GET
	@Path("/activity")
	@Produces(MediaType.APPLICATION_JSON)
	public List<AdActivityDTO> listJitActivity(@QueryParam("type") Short type) throws PersistentException {
		// Lists activities of the requested type sorted by category and then name, each reduced by
		// toActivityDTO to id, visibility, name and category.
		checkLogin(request, false);
		checkTeamworkManageJIT(request);
		List<AdActivityDTO> result = new ArrayList<AdActivityDTO>();
        PmActivityCriteria criteria = WorkItemDelegate.create(type).createCriteria(true);
        criteria.category.order(true);
        criteria.name.order(true);
		PmActivity[] activities = criteria.listPmActivity();
		for (PmActivity activity : activities) {
			result.add(toActivityDTO(activity));
		}
		return result;
	}
	
	@POST
	@Path("/activity")
    @Produces(MediaType.APPLICATION_JSON)
	public void uploadActivity(String fileName, @QueryParam("type") Short type, @Context ServletContext context) throws PersistentException {
		checkLogin(request, false);
		checkTeamworkManageJIT(request);
		File uploadFolder = ServerFolders.getInstance().getTempFolder(context);
		File file = new File(uploadFolder, fileName);
		// Canonical paths catch names such as "../x" that would resolve outside the temp folder.
		if (!isInsideFolder(uploadFolder, file)) {
			throw new BadRequestException("Invalid file name.");
		}
		try {
			if (!importJITActivity(file, type, false)) {
				// Thrown when importJITActivity returns false, meaning no entry had a readable
				// info.xml with a version the server accepts.
				throw new WebApplicationException(304 /* Not Modified */);
			}
		} finally {
			file.delete();
		}
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so folder "/tmp/up" does not
	 * accept "/tmp/upload2/x"; the folder itself does not count as inside, and any IOException
	 * rejects the name.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns false when nothing was importable and true after a commit; forceUpdate turns off the
	 * identical-hash skip. Over-limit evaluation counts raise BadRequestException, and I/O
	 * failures raise InternalServerErrorException.
	 */
	public static boolean importJITActivity(File file, Short type, boolean forceUpdate) throws PersistentException {
		List<File> extractedFileList = new ArrayList<File>();
		Map<ActivityInfo, File> activityContents = new HashMap<ActivityInfo, File>();
		boolean committed = false;
		List<File> createdActivityFileList = new ArrayList<File>();
		List<String> importedActivityIds = new ArrayList<String>();
		try {
			try {
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					ZipEntry entry = zis.getNextEntry();
					while (entry != null) {
						// Every entry is extracted to its own temp file whatever its name; entry
						// names play no part in the import.
						File extracted = File.createTempFile("activity", ".dat"); //$NON-NLS-1$ //$NON-NLS-2$
						extractedFileList.add(extracted);
						FileOutputStream fos = new FileOutputStream(extracted);
						try {
							FileCopier.copy(zis, fos);
						} finally {
							fos.close();
							zis.closeEntry();
						}
						entry = zis.getNextEntry();
					}
				} finally {
					zis.close();
				}
			} catch (IOException e) {
				Log2.error(e);
				throw new InternalServerErrorException(e.getMessage());
			}
			
			// Verify file
			int importingLeaningWorkItemCount = 0;
			for (File extracted : extractedFileList) {
				ActivityInfo info = readActivityInfo(extracted);
				if (info != null) {
					// Entries whose version compares higher than the server's
					// VersionConstants.VERSION are dropped silently and are not counted toward the
					// evaluation limit.
					if (Collator.compare(VersionConstants.VERSION, info.getVpVersion()) >= 0) {
						activityContents.put(info, extracted);
						if (info.isEvaluation()) {
							importingLeaningWorkItemCount++;
						}
						importedActivityIds.add(info.getActivityId());
					}
				} else {
					Log2.warn("Invalid activity file.");
				}
			}
			// The limit of 10 is checked first on the incoming evaluations alone, then again after
			// adding stored evaluations from types 0, 1 and 2 whose ids are not being imported,
			// since those will be replaced. Example: 4 incoming plus 7 other stored is 11 and is
			// rejected.
			if (importingLeaningWorkItemCount > 0) {
				if (importingLeaningWorkItemCount > 10) {
					throw new BadRequestException("Cannot upload more than 10 evaluation activities.");
				} else {
					for (WorkItemDelegate delegate : new WorkItemDelegate[] { WorkItemDelegate.create((short) 0),
							WorkItemDelegate.create((short) 1), WorkItemDelegate.create((short) 2) }) {
						File jitDir = delegate.getFolder();
						
						PmActivityCriteria criteria = delegate.createCriteria(false);
						criteria.filePath.isNotNull();
						criteria.activityId.not().in(importedActivityIds.toArray(new String[importedActivityIds.size()]));
						PmActivity[] activities = criteria.listPmActivity();
						for (PmActivity activity : activities) {
							// The evaluation flag is read from the stored archive's own info.xml,
							// so each stored file is opened from disk.
							ActivityInfo info = readActivityInfo(new File(jitDir, activity.getFilePath()));
							if (info != null && info.isEvaluation()) {
								importingLeaningWorkItemCount++;
							}
						}
					}
					if (importingLeaningWorkItemCount > 10) {
						throw new BadRequestException("Cannot upload more than 10 evaluation activities.");
					}
				}
			}
			
			// Nothing accepted means no transaction is opened; the finally block still removes the
			// extracted temp files.
			if (activityContents.isEmpty()) {
				return false;
			}
			
			PersistentTransaction t = null;
			List<File> fileToDeleteAfterCommit = new ArrayList<File>();
			try {
				t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
				for (Map.Entry<ActivityInfo, File> entry : activityContents.entrySet()) {
					ActivityInfo info = entry.getKey();
					File jitActivity = entry.getValue();
					try {
						// An availableType inside info.xml overrides the type given by the
						// request.
						Short activityType = type;
						if (info.getAvailableType() != null) {
							activityType = info.getAvailableType();
						}
				        WorkItemDelegate workItemDelegate = WorkItemDelegate.create(activityType);
				        File jitDir = workItemDelegate.getFolder();
						jitDir.mkdirs();

				        PmActivityCriteria criteria = new PmActivityCriteria();
				        criteria.activityId.eq(info.getActivityId());
						PmActivity activity = null;
				        // Rows with this activity id but another available type are deleted and
				        // their files queued, so an id ends up under one type only; the last row
				        // that matches the type is reused.
				        for (PmActivity activityCheck : criteria.listPmActivity()) {
				        	if (activityCheck.getAvailableType() == activityType) {
				        		activity = activityCheck;
				        	} else {
				        		File folder = WorkItemDelegate.create(activityCheck.getAvailableType()).getFolder();
				        		File file2 = new File(folder, activityCheck.getFilePath());
				        		fileToDeleteAfterCommit.add(file2);
				        		File thumbnailFile = getThumbnailFile(file2);
				        		if (thumbnailFile.exists()) {
				        			fileToDeleteAfterCommit.add(thumbnailFile);
				        		}
				        		File svgFile = new File(thumbnailFile.getAbsolutePath() + ".svg"); //$NON-NLS-1$
				        		if (svgFile.exists()) {
				        			fileToDeleteAfterCommit.add(svgFile);
				        		}
				        		
				            	PmActivityDAO.delete(activityCheck);
				        	}
				        }
				        
						File jitActivityFile;
						if (activity == null) { // create new record
				            // A temp file created inside jitDir reserves a unique stored name; it
				            // is tracked so that the finally block deletes it if the commit never
				            // happens. New rows start with visibility 2, one of the two values
				            // setAccessibility accepts.
				            activity = workItemDelegate.createWorkItem();
							activity.setActivityId(info.getActivityId());
							jitActivityFile = File.createTempFile("activity", ".dat", jitDir); //$NON-NLS-1$ //$NON-NLS-2$
							createdActivityFileList.add(jitActivityFile);
							activity.setFilePath(jitActivityFile.getName());
							activity.setVisibility((short) 2);
						} else { 
							jitActivityFile = new File(jitDir, activity.getFilePath());
							// Identical content (equal hashes) skips the copy, thumbnail and
							// metadata update for this entry unless forceUpdate is set.
							if (jitActivityFile.exists() && !forceUpdate) {
								if (FileHasher.hashFile(jitActivity).equals(FileHasher.hashFile(jitActivityFile))) {
									Log2.info("Work item same hash, skip update: " + activity.getActivityId());
									continue;
								}
							}
						}
						FileCopier.copyFile(jitActivity, jitActivityFile);
						generateThumbnail(jitActivityFile);
						
						activity.setActivityType(info.getActivityType());
						activity.setAuthor(info.getAuthor());
						activity.setCategory(info.getCategory());
						activity.setName(info.getName());
						activity.setDescription(info.getDescription());
						// The version string from info.xml is stored as a float.
						activity.setVpVersion(Float.parseFloat(info.getVpVersion()));
						activity.setLastUpdatedAt(info.getLastUpdatedAt());
						PmActivityDAO.save(activity);
					} catch (IOException e) {
						Log2.error(e);
						t.rollback();
						throw new InternalServerErrorException(e.getMessage());
					}
				}
				t.commit();
				// Marks success so the finally block keeps the newly created data files; files
				// queued from replaced rows are removed only now.
				committed = true;
				for (File fileToDelete : fileToDeleteAfterCommit) {
					fileToDelete.delete();
				}
			} catch (PersistentException e) {
				if (t != null)
					t.rollback();
				throw e;
			}
		} finally {
			// Newly created data files are removed on any path that did not commit, and extracted
			// temp files on every path.
			if (!committed) {
				for (File created : createdActivityFileList) {
					created.delete();
				}
			}
			for (File extracted : extractedFileList) {
				extracted.delete();
			}
		}
		return true;
	}

	/**
	 * Copies the first entry under data/imageShapes/ to the .thumbnail file beside the activity. A
	 * raster image wider or taller than 48 px is scaled to fit 48x48 and rewritten as PNG, for
	 * example 200x100 with factor min(0.24, 0.48) becomes 48x24. I/O errors are only logged, so
	 * the import never fails on a thumbnail.
	 */
	private static void generateThumbnail(File jitActivityFile) {
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(jitActivityFile)));
			try {
				ZipEntry entry = zis.getNextEntry();
				while (entry != null) {
					if (entry.getName().startsWith("data/imageShapes/")) { //$NON-NLS-1$
						File thumbnailFile = getThumbnailFile(jitActivityFile);
						FileOutputStream fos = new FileOutputStream(thumbnailFile);
						try {
							FileCopier.copy(zis, fos);
						} finally {
							fos.close();
						}
						try {
							// ImageIO.read returns null for formats it cannot decode; getWidth
							// then throws into the catch below, which moves the file to the .svg
							// name.
							BufferedImage image = ImageIO.read(thumbnailFile);
							int width = image.getWidth();
							int height = image.getHeight();
							if (width > 48 || height > 48) {
								double scaleFactor = Math.min(48.0/width, 48.0/height);
								image = ImageScaler.resize(image, ScaleQuality.ULTRA_QUALITY, ScaleFit.FIT_EXACT, (int) (width * scaleFactor), (int) (height * scaleFactor));
								ImageIO.write(image, "png", thumbnailFile); //$NON-NLS-1$
							}
						} catch (Exception e) {
							// Not a readable raster image, keep it as SVG
							File svgFile = new File(thumbnailFile.getAbsolutePath() + ".svg"); //$NON-NLS-1$
							// An existing .svg is removed first because File.renameTo may fail
							// when the target exists.
							if (svgFile.exists()) {
								svgFile.delete();
							}
							thumbnailFile.renameTo(svgFile);
						}
						// Only the first image entry is used.
						break;
					}
					entry = zis.getNextEntry();
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			Log2.error(e);
		}
	}

	/**
	 * Swaps the text after the last dot for .thumbnail, so activity123.dat gives
	 * activity123.thumbnail. The name must contain a dot, which names made by createTempFile with
	 * the .dat suffix always do.
	 */
	public static File getThumbnailFile(File jitActivityFile) {
		String name = jitActivityFile.getName();
		File thumbnailFile = new File(jitActivityFile.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".thumbnail"); //$NON-NLS-1$
		return thumbnailFile;
	}
	
	/**
	 * Parses the first entry named exactly info.xml at the archive root; returns null when there
	 * is none or on a logged I/O error, and the stream is closed even on early return.
	 */
	private static ActivityInfo readActivityInfo(File jitActivity) {
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(jitActivity)));
			try {
				ZipEntry entry = zis.getNextEntry();
				while (entry != null) {
					if ("info.xml".equals(entry.getName())) { //$NON-NLS-1$
						return ActivityInfo.read(zis);
					}
					entry = zis.getNextEntry();
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			Log2.error(e);
		}
		return null;
	}

	@POST
	@Path("/activity/delete")
	public void deleteActivity(String[] activityIds, @QueryParam("type") Short type)
			throws PersistentException {
		// An empty or missing id list is rejected with 400 before the login check.
		if (activityIds == null || activityIds.length == 0) {
			throw new BadRequestException();
		}
		checkLogin(request, false);
		checkTeamworkManageJIT(request);
		deleteActivityImpl(activityIds, WorkItemDelegate.create(type));
	}

	/**
	 * In one transaction, clears cell references to the activities, then deletes the matching rows
	 * of the delegate's type. When none match it rolls back, which also undoes the cell changes,
	 * and answers 304. Data and thumbnail files are removed only after commit.
	 */
	public static void deleteActivityImpl(String[] activityIds, WorkItemDelegate delegate) throws PersistentException {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			
			// unassign work items
			if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD
					&& InstanceConfig.getCurrentOrganizationId() == 1) {
		        Query query = VPServerDesignPersistentManager.instance().getSession().createQuery("update " + PmCell.class.getName() + " Cell set Cell." + "activity" + " = null"
		        		+ " where Cell." + "activity" + "." + "id" + " in (select " + "id" + " from " + PmActivity.class.getName() + " Activity where "
		        		+ "Activity." + "activityId" + " in (:activityIds) and " + delegate.getHqlCondition(true) + ")");
		        // Ids are bound as a parameter list, not joined into the HQL text.
		        query.setParameterList("activityIds", activityIds);
                query.executeUpdate();
			} else {
				PmCellCriteria cellCriteria = new PmCellCriteria();
				cellCriteria.createActivityCriteria().activityId.in(activityIds);
				for (PmCell cell : cellCriteria.listPmCell()) {
					cell.setActivity(null);
					PmCellDAO.save(cell);
				}
			}
			
	        PmActivityCriteria criteria = delegate.createCriteria(true);
			criteria.activityId.in(activityIds);
			PmActivity[] activities = criteria.listPmActivity();
			if (activities.length == 0) {
				t.rollback();
				throw new WebApplicationException(304 /* Not Modified */);
			}
			List<File> fileToDeleteAfterCommit = new ArrayList<File>();
			for (PmActivity activity : activities) {
				// Each file is located through the row's own available type, not the delegate's.
				File folder = WorkItemDelegate.create(activity.getAvailableType()).getFolder();
				File file = new File(folder, activity.getFilePath());
				fileToDeleteAfterCommit.add(file);
				File thumbnailFile = getThumbnailFile(file);
				if (thumbnailFile.exists()) {
					fileToDeleteAfterCommit.add(thumbnailFile);
				}
				File svgFile = new File(thumbnailFile.getAbsolutePath() + ".svg"); //$NON-NLS-1$
				if (svgFile.exists()) {
					fileToDeleteAfterCommit.add(svgFile);
				}
            	PmActivityDAO.delete(activity);
			}
			t.commit();
			for (File fileToDelete : fileToDeleteAfterCommit) {
				fileToDelete.delete();
			}
		} catch (PersistentException e) {
			if (t != null)
				t.rollback();
			throw e;
		}
	}

	@GET
	@Path("/activity/download/{activityIds}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadActivities(@PathParam("activityIds") String activityIds, @QueryParam("type") Short type) throws PersistentException {
		checkLogin(request, false);
		checkTeamworkManageJIT(request);
		
		// Ids in the path are joined by '+', which Pattern.quote escapes because it is a regex
		// metacharacter: "a+b" gives ["a","b"].
		String[] ids = activityIds.split(Pattern.quote("+")); //$NON-NLS-1$
		PmActivityCriteria criteria = WorkItemDelegate.create(type).createCriteria(true);
		criteria.activityId.in(ids);
		criteria.filePath.isNotNull();
		criteria.name.order(true);

		// Rows are fetched now; the streaming body runs later while the container writes the
		// response and uses only this array.
		final PmActivity[] activitys = criteria.listPmActivity();
		return Response
				.ok(new StreamingOutput() {
					@Override
					public void write(OutputStream output) throws IOException, WebApplicationException {
						ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(output));
						try {
							DecimalFormat format = new DecimalFormat("000"); //$NON-NLS-1$
							for (int i=0; i<activitys.length; i++) {
								PmActivity activity = activitys[i];
								File folder = WorkItemDelegate.create(activity.getAvailableType()).getFolder();
								// Entries are named by position in the name-sorted list, padded to
								// three digits (Data001.dat, Data002.dat); a file missing on disk
								// still yields an empty entry, so numbering stays aligned.
								String entryName = "Data" + format.format(i+1) + ".dat"; //$NON-NLS-1$
								zos.putNextEntry(new ZipEntry(entryName));
								File file = new File(folder, activity.getFilePath());
								if (file.exists()) {
									FileInputStream fis = new FileInputStream(file);
									try {
										FileCopier.copy(fis, zos);
									} finally {
										fis.close();
									}
								}
								zos.closeEntry();
							}
						} finally {
							zos.close();
						}
					}
				})
				.header("Content-Disposition", "attachment; filename=\"" + "jit.dat" + "\"").build();
	}
	
	@PUT
	@Path("/activity/{activityId}/accessibility")
	public void setAccessibility(@PathParam("activityId") String activityId, short visibility, @QueryParam("type") Short type) throws PersistentException {
		checkLogin(request, false);
		checkTeamworkManageJIT(request);
		// Only visibilities 2 and 3 are accepted; the short comes from the request body.
		if (visibility != 3 && visibility != 2) {
			throw new BadRequestException("Invalid accessibility.");
		}
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			
	        PmActivityCriteria criteria = WorkItemDelegate.create(type).createCriteria(true);
			criteria.activityId.eq(activityId);
			PmActivity activity = criteria.uniquePmActivity();
			if (activity == null) {
				throw new NotFoundException("Activity #" + activityId + " not found.");
			}
			activity.setVisibility(visibility);
			PmActivityDAO.save(activity);
			t.commit();
		} catch (PersistentException e) {
			if (t != null)
				t.rollback();
			throw e;
		}
	}
	
	@GET
	@Path("/activity/download")
	@Produces(MediaType.TEXT_PLAIN)
	public String getDownloadGalleryUrl(@QueryParam("type") Short type) {
		// Returns, as plain text, the download URL the delegate reports for the given type.
		return WorkItemDelegate.create(type).getDownloadUrl();
	}
	
	/**
	 * Maps stored visibility to the DTO's accessibility field; other row fields are not sent.
	 */
	private AdActivityDTO toActivityDTO(PmActivity activity) {
		AdActivityDTO activityDTO = new AdActivityDTO();
    	activityDTO.setId(activity.getActivityId());
    	activityDTO.setAccessibility(activity.getVisibility());
    	activityDTO.setName(activity.getName());
    	activityDTO.setCategory(activity.getCategory());
    	return activityDTO;
    }
	
}
