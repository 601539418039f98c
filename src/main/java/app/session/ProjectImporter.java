/*
 * Imports a project together with its full revision history from zip archives uploaded in parts
 * into the current organization's import folder. Each part carries an info.prop entry whose first
 * line is the part's own file name and whose second line, if present, names its parent part.
 * importRevisions validates and stores one upload at a time, and getRootRevisionName walks the
 * stored chain to find the next part still missing. Once the parts are in place, listImportUsers
 * and importProject find the archive through findImportArchive. importProject parses revision.xml
 * recursively into a RevisionTree, creates the project and its members, writes every trunk and
 * branch revision into month folders with rewritten revision metadata, imports an optional .vux
 * file, and then clears the import folder.
 */
package app.session;



import lib.io.RevisionTree;
import lib.io.RevisionEntry;
import com.google.gson.Gson;
import com.vp.vpserver.client.rpc.teamworkserver.TeamworkServerControllerException;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchCriteria;
import com.vp.vpserver.server.model.TWMergedRevisionInfo;
import com.vp.vpserver.server.model.TWMergedRevisionInfoDAO;
import com.vp.vpserver.server.model.TWProcessActionResult;
import com.vp.vpserver.server.model.TWProcessActionResultDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.orm.PersistentException;

import app.cache.CacheManager;
import app.command.CommitSession;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.project.FileOps;
import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import app.repository.ProjectService;
import app.uexceler.UeXcelerImporter;

import lib.archive.ProjectArchive;
import lib.element.ModelElement;
import lib.element.ModelElementSerializer;
import lib.filetype.FileTypeChecker;
import app.command.ProjectLog;
import lib.io.DiffFile;
import lib.io.FileUtil;
import core.model.ImportException;
import core.model.ModelConverter;
import core.model.ModelFile;
import lib.modelfile.ModelRoot;
import lib.modelinfo.ModelReader;

import lib.modelinfo.RevisionInfoFactory;
import lib.modelinfo.RevisionInfoWriter;
import lib.naming.NameValidator;
import lib.revision.RevisionMetadata;
import core.model.ProcessActionResultData;
import lib.units.SizeUnits;
import lib.store.ArchiveWriter;
import lib.store.ArchiveWriterImpl;
import core.protocol.BranchRequest;
import core.protocol.BranchResponse;
import core.protocol.PermissionEntry;
import core.protocol.ProjectMember;
import core.protocol.ProjectSaveRequest;
import core.protocol.SaveResult;
import core.protocol.UserInfo;
import core.util.FileHasher;
import common.util.IdGenerator;
import core.log.Log2;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class ProjectImporter {
   /**
    * Subfolder of the current organization's repository folder that holds uploaded parts until the
    * import finishes.
    */
   private static final String IMPORT_FOLDER_NAME= "import_projects_with_revisions";
   /**
    * Zip entry read by readInfoLines: line one is the part's own file name, line two the parent
    * part's file name.
    */
   private static final String INFO_FILE_NAME= "info.prop";

   /**
    * True when findImportArchive finds a qualifying archive; the answer depends only on the
    * current organization's import folder.
    */
   public boolean hasImportArchive( File repositoryFolder ) {
      return findImportArchive( ) != null;
   }

   /**
    * Returns the first archive, in sorted path order, that holds revision.xml and whose info.prop
    * first line equals its own file name. Returns null when the folder does not exist (listFiles
    * then returns null) or when no file qualifies.
    */
   public File findImportArchive( ) {
      File importFolder= getImportFolder( );
      File[] files= importFolder.listFiles( );
      if ( files != null ) {
         // listFiles returns entries in no guaranteed order, so sorting keeps the chosen archive
         // the same when several candidates are present.
         Arrays.sort( files );
         for ( File file : files ) {
            if ( isRevisionArchive( file, true ) ) {
               return file;
            }
         }
      }
      return null;
   }

   /**
    * Acts only when an organization context exists, because getImportFolder needs the current
    * organization to build the path.
    */
   public void clearImportFolder( ) {
      if ( InstanceConfig.hasOrganizationContext( ) ) {
         File folder= getImportFolder( );
         if ( folder.exists( ) ) {
            FileUtil.deleteTree( folder );
         }
      }
   }

   private File getImportFolder( ) {
      return new File( InstanceConfig.getCurrentOrganization( ).getRepositoryFolder( ), IMPORT_FOLDER_NAME );
   }

   /**
    * An archive qualifies when it opens as a zip, contains revision.xml, and has an info.prop with
    * at least one line. With checkFileName set, the file's name must also equal that first line.
    * Zip and read errors are logged and reported as false.
    */
   private boolean isRevisionArchive( File file, boolean checkFileName ) {
      try {
         ZipFile zipFile= new ZipFile( file );
         try {
            if ( zipFile.getEntry( "revision.xml" ) != null ) {
               String[] info= readInfoLines( zipFile );
               if ( info != null && info.length >= 1 ) {
                  // the first info line holds the archive's own file name
                  return ( ( !checkFileName ) || file.getName( ).equals( info[0] ) );
               }
            }
         }
         finally {
            if ( zipFile != null ) {
               zipFile.close( );
            }
         }
      }
      catch( ZipException ex ) {
         Log2.logException( ex );
      }
      catch( IOException ex ) {
         Log2.logException( ex );
      }
      return false;
   }

   // Follows the chain of uploaded parts and returns the name of the first part not yet uploaded
   public String getRootRevisionName( File repositoryFolder ) {
      // Starts from the archive findImportArchive would pick and follows parent names while each
      // named part exists in the folder. Example: a.zip names b.zip, b.zip is present and names
      // c.zip, c.zip is absent, so "c.zip" is returned. A part whose info.prop has only one line
      // ends the chain with null, meaning no further part is needed. On an exception the name
      // reached so far is returned.
      File importFolder= getImportFolder( );
      File[] files= importFolder.listFiles( );
      if ( files != null ) {
         Arrays.sort( files );
         File firstFile= null;
         for ( File file : files ) {
            if ( isRevisionArchive( file, true ) ) {
               firstFile= file;
               break;
            }
         }
         if ( firstFile != null ) {
            String name= null;
            try {
               name= readParentName( firstFile );
               while ( name != null ) {
                  // A name that resolves outside the import folder yields null, which stops the
                  // walk and returns that name as still missing.
                  File revisionFile= resolveImportFile( importFolder, name );
                  if ( revisionFile != null && revisionFile.exists( ) ) {
                     name= readParentName( revisionFile );
                  }
                  else {
                     break;
                  }
               }
            }
            catch( Exception ex ) {
               Log2.logException( ex );
            }
            return name;
         }
      }
      return null;
   }

   /**
    * Canonicalizes both paths and accepts the file only when it lies strictly inside the folder.
    * Appending the separator rejects the folder itself and sibling paths that share its prefix,
    * such as a folder named with an extra suffix.
    */
   private File resolveImportFile( File importFolder, String name ) throws IOException {
      File file= new File( importFolder, name );
      String basePath= importFolder.getCanonicalPath( );
      if ( !file.getCanonicalPath( ).startsWith( basePath + File.separator ) ) {
         return null;
      }
      return file;
   }

   /**
    * Returns the second info line, the parent part's name, or null when info.prop is missing or
    * has fewer than two lines.
    */
   private String readParentName( File file ) throws ZipException, IOException {
      ZipFile zipFile= new ZipFile( file );
      try {
         String[] info= readInfoLines( zipFile );
         if ( info != null && info.length >= 2 ) {
            return info[1];
         }
         else {
            return null;
         }
      }
      finally {
         if ( zipFile != null ) {
            zipFile.close( );
         }
      }
   }

   /**
    * Reads every line of info.prop as UTF-8. Returns null when the entry is missing and an empty
    * array when the entry is empty, so callers check both null and length.
    */
   private String[] readInfoLines( ZipFile zipFile ) throws IOException {
      ZipEntry zipEntry= zipFile.getEntry( INFO_FILE_NAME );
      if ( zipEntry != null ) {
         BufferedReader in= new BufferedReader( new InputStreamReader( zipFile.getInputStream( zipEntry ),
               "UTF-8" ) );
         List<String> lines= new ArrayList<String>( );
         for ( String nextName= in.readLine( ); nextName != null; nextName= in.readLine( ) ) {
            lines.add( nextName );
         }
         return lines.toArray( new String[lines.size( )] );
      }
      else {
         return null;
      }
   }

   /**
    * Validates one uploaded part and moves it into the import folder under the name given by its
    * own info.prop. Returns the parent name, which is the next part the client must upload, or
    * null when none remains. tempRoot is the name the client was told to upload; null marks the
    * first upload. Error messages include tempRoot when it is set, so the user sees which file is
    * expected.
    */
   public String importRevisions( File repositoryFolder, String tempRoot, File zipFile )
         throws TeamworkServerControllerException {
      // Set just before the move, so the finally block deletes the uploaded file whenever
      // validation or reading fails before it is stored.
      boolean copied= false;
      try {
         ZipFile zipFile2= new ZipFile( zipFile );
         try {
            String[] info= readInfoLines( zipFile2 );
            if ( info == null || info.length < 1 ) {
               if ( tempRoot == null ) {
                  throw new TeamworkServerControllerException( "import project with revisions invalid file" );
               }
               throw new TeamworkServerControllerException( "Invalid file, please upload " + tempRoot );
            }
            else if ( tempRoot != null && !tempRoot.equals( info[0] ) ) {
               throw new TeamworkServerControllerException( "Wrong file, please upload " + tempRoot );
            }
            if ( tempRoot == null ) {
               // Only the first upload must contain revision.xml. checkFileName is false here, so
               // the upload's own temporary name is not compared with info[0].
               if ( !isRevisionArchive( zipFile, false ) ) {
                  throw new TeamworkServerControllerException( "Wrong file, please upload the first file" );
               }
            }
            String parentName;
            if ( info.length >= 2 ) {
               parentName= info[1];
            }
            else {
               parentName= null;
            }
            File importFolder= getImportFolder( );
            // The stored name comes from the archive's info line, and resolveImportFile confines
            // it to the import folder.
            File targetFile= resolveImportFile( importFolder, info[0] );
            if ( targetFile == null ) {
               if ( tempRoot == null ) {
                  throw new TeamworkServerControllerException( "import project with revisions invalid file" );
               }
               throw new TeamworkServerControllerException( "Invalid file, please upload " + tempRoot );
            }
            copied= true;
            // The folder may not exist yet, because clearImportFolder deletes it after each
            // finished import.
            importFolder.mkdirs( );
            FileOps.moveFile( zipFile, targetFile );
            return parentName;
         }
         finally {
            if ( zipFile2 != null ) {
               zipFile2.close( );
            }
         }
      }
      catch( ZipException ze ) {
         Log2.logException( ze );
         if ( tempRoot == null ) {
            throw new TeamworkServerControllerException( "import project with revisions invalid file" );
         }
         throw new TeamworkServerControllerException( "Invalid file, please upload " + tempRoot );
      }
      catch( IOException ex ) {
         Log2.logException( ex );
         if ( tempRoot == null ) {
            throw new TeamworkServerControllerException( "import project with revisions invalid file" );
         }
         throw new TeamworkServerControllerException( "Invalid file, please upload " + tempRoot );
      }
      finally {
         if ( !copied ) {
            zipFile.delete( );
         }
      }
   }

   /**
    * Returns the distinct user attribute values of every Revision element in the trunk and all
    * branches, in first-seen order, so they can be mapped to accounts before importProject runs.
    * Zip and read errors are logged and rethrown as the controller exception with the original
    * message.
    */
   public String[] listImportUsers( File repositoryFolder ) throws TeamworkServerControllerException {
      File zipFile= findImportArchive( );
      try {
         ZipFile zipFile2= new ZipFile( zipFile );
         try {
            List<String> users= new ArrayList<>( );
            collectUsers( zipFile2, users, "" );
            return users.toArray( new String[users.size( )] );
         }
         finally {
            zipFile2.close( );
         }
      }
      catch( ZipException e ) {
         Log2.logException( e );
         throw new TeamworkServerControllerException( e.getMessage( ) );
      }
      catch( IOException e ) {
         Log2.logException( e );
         throw new TeamworkServerControllerException( e.getMessage( ) );
      }
   }

   /**
    * Each Branch element's path names a subfolder inside the zip that holds that branch's own
    * revision.xml, so recursion extends the prefix. Example: branch "dev" reads
    * "dev/revision.xml", and a branch "fix" inside it reads "dev/fix/revision.xml".
    */
   private void collectUsers( ZipFile zipFile, List<String> users, String prefix ) throws IOException {
      ZipEntry entry= zipFile.getEntry( prefix + "revision.xml" );
      XmlReader reader= new XmlReader( );
      InputStream is= zipFile.getInputStream( entry );
      try {
         XmlElement element= reader.parse( is ).getRoot( );
         Iterator<XmlElement> it= element.getChildren( "Revision" );
         while ( it.hasNext( ) ) {
            XmlElement elem2= it.next( );
            String user= elem2.getAttribute( "user" );
            // The contains check on a list drops duplicates while keeping first-seen order.
            if ( !users.contains( user ) ) {
               users.add( user );
            }
         }
         it= element.getChildren( "Branch" );
         while ( it.hasNext( ) ) {
            XmlElement elem2= it.next( );
            String path= elem2.getAttribute( "path" );
            collectUsers( zipFile, users, prefix + path + "/" );
         }
      }
      finally {
         is.close( );
         reader.close( );
      }
   }

   /**
    * userMap maps login names found in the archive to user ids. The method saves a new project
    * with those users as members, imports the revision tree and the optional .vux file, clears the
    * import folder, and returns the new project's id. Checked failures are logged and rethrown as
    * the controller exception with their message.
    */
   public int importProject( HttpServletRequest request, Map<String, Integer> userMap )
         throws TeamworkServerControllerException {
      File zipFile= findImportArchive( );
      RevisionTree tree= loadRevisionTree( zipFile );
      if ( tree == null ) {
         throw new TeamworkServerControllerException( "Invalid file" );
      }
      TWProject twProject= null;
      // Maps each archive login to the user's email. The email becomes the check-in user of every
      // revision, and logins absent from userMap map to null.
      Map<String, String> emailMap= new HashMap<>( );
      try {
         ProjectSaveRequest projectSaveRequest= new ProjectSaveRequest( );
         String projectName= tree.getName( );
         projectSaveRequest.setProjectName( projectName );
         projectSaveRequest.setDescription( tree.getDescription( ) );
         projectSaveRequest.setTwId( IdGenerator.generate( ) );
         projectSaveRequest.setFileName( projectName );
         List<ProjectMember> members= new ArrayList<>( );
         // Several logins may map to the same user id, so the set ensures each user is added as a
         // member only once, with read and update permission.
         Set<Integer> userIds= new HashSet<>( );
         for ( Map.Entry<String, Integer> entry : userMap.entrySet( ) ) {
            String login= entry.getKey( );
            Integer userId= entry.getValue( );
            VPUser vpuser= VPUserDAO.loadVPUserByORMID( userId );
            emailMap.put( login, vpuser.getInfo( ).getEmail( ) );
            if ( !userIds.contains( userId ) ) {
               userIds.add( userId );

               UserInfo userInfo= new UserInfo( );
               userInfo.setTwId( vpuser.getTwId( ) );
               userInfo.setEmail( vpuser.getInfo( ).getEmail( ) );
               userInfo.setName( vpuser.getInfo( ).getEmail( ) );
               userInfo.setInviteCode( vpuser.getInviteCode( ) );
               userInfo.setAcceptInviteAt( vpuser.getAcceptInviteAt( ) == null ? null : vpuser.getAcceptInviteAt( ).getTime( ) );

               ProjectMember member= new ProjectMember( userInfo );
               member.setPermissions( new PermissionEntry[] { new PermissionEntry( "Read project" ),
                     new PermissionEntry( "Update project" ) } );
               member.setPermission( "Read project", true );
               member.setPermission( "Update project", true );
               member.setTwId( vpuser.getTwId( ) );

               members.add( member );
            }
         }
         projectSaveRequest.setMembers( members.toArray( new ProjectMember[members.size( )] ) );

         // Captured before the save, so the month folder deleted after the save is the one for the
         // time the project was created.
         Date revisionDate= new Date( );

         LicenseHolder holder= SessionUtil.getUserSession( request.getSession( ) );
         SaveResult saveResult= DiagramLookup.getInstance( ).saveProject( holder, projectSaveRequest );
         if ( saveResult == null ) {
            throw new TeamworkServerControllerException( "Save failed" );
         }
         else if ( !saveResult.isSuccess( ) ) {
            throw new TeamworkServerControllerException( saveResult.getMessage( ) );
         }
         twProject= TWProjectDAO.loadByTwId( projectSaveRequest.getTwId( ) );
         // One folder per check-in month, named as a four-digit year followed by a two-digit
         // month. Revisions from the same month share a folder.
         SimpleDateFormat sdf= new SimpleDateFormat( "yyyyMM" );
         File revisionRoot= new File( NameValidator.resolvePath( twProject.getProjectDir( ), InstanceConfig
               .getCurrentOrganization( ).getRepositoryFolder( ), false ) );
         // Empties the creation month's folder under the new project's root before imported
         // revisions are written there.
         FileUtil.deleteTree( new File( revisionRoot, sdf.format( revisionDate ) ) );

         // Entries are looked up through this set rather than a single ZipFile, and
         // importUeXcelerFile scans its zipFiles list. It is closed in the finally block before
         // the import folder is cleared.
         ZipArchiveSet archiveSet= new ZipArchiveSet( this, zipFile );
         boolean uxcelerImport= false;
         try {
            importRevisionTree( archiveSet, twProject, twProject.getTwId( ), holder, revisionRoot, tree,
                  emailMap, sdf, new ProjectRevisionFactory( twProject ), "" );
            // The .vux target is placed in the month folder of the last trunk revision and named
            // after it. Revisions are renumbered from 1, so with 5 revisions the name is
            // projectName.v5.vpp.
            File uxcelerFolder= new File( revisionRoot, sdf.format( new Date( ( (RevisionEntry) tree.revisions.get(
                  tree.revisions.size( ) - 1 ) ).getTime( ) ) ) );
            uxcelerImport= importUeXcelerFile( archiveSet, twProject, new File( uxcelerFolder, projectName
                  + ".v" + tree.revisions.size( ) + ".vpp" ) );
         }
         finally {
            archiveSet.close( );
         }

         // Runs only after archiveSet is closed, since this deletes the archive files themselves.
         clearImportFolder( );

         // In cloud or embedded mode, schedules a disk-usage update for the project and subtracts
         // DiagramLookup.FIRST_REVISION_BYTES, converted to kilobytes, from its accumulated usage.
         if ( InstanceConfig.isCloudOrEmbedded( ) ) {
            InstanceConfig.getInstance( ).getEmbeddedServer( ).scheduleProjectDiskUsage( twProject, 1, false );
            long revisionSize= SizeUnits.toKilobytes( DiagramLookup.FIRST_REVISION_BYTES );
            InstanceConfig.getInstance( ).getEmbeddedServer( ).accumulateProjectDiskUsage( twProject, -revisionSize, 'p', false );
         }
         AuthHelper.refresh( true );
         // The cache is cleared only when the .vux import completed.
         if ( uxcelerImport ) {
            CacheManager.getInstance( ).clear( );
         }

         return twProject.getId( );
      }
      catch( PersistentException pe ) {
         Log2.logException( pe );
         throw new TeamworkServerControllerException( pe.getMessage( ) );
      }
      catch( ZipException ze ) {
         Log2.logException( ze );
         throw new TeamworkServerControllerException( ze.getMessage( ) );
      }
      catch( IOException ex ) {
         Log2.logException( ex );
         throw new TeamworkServerControllerException( ex.getMessage( ) );
      }
      catch( ImportException ex ) {
         Log2.logException( ex );
         throw new TeamworkServerControllerException( ex.getMessage( ) );
      }
   }

   /**
    * Prefers an entry named after the project with a .vux extension. The entry is copied to a temp
    * file, the project is flagged, and the importer writes into uxcelerFile. Returns true only
    * when that sequence finishes without an IOException, and the temp file is removed in every
    * case.
    */
   private boolean importUeXcelerFile( ZipArchiveSet archiveSet, TWProject twProject, File uxcelerFile ) {
      boolean result= false;
      ZipEntry zipEntry= archiveSet.getEntry( twProject.getName( ) + ".vux" );
      // fall back to any .vux entry when none is named after the project
      if ( zipEntry == null && archiveSet.zipFiles != null ) {
         // The first zip in list order, and within it the first matching entry in entry order, is
         // chosen.
         for ( ZipFile zipFile : archiveSet.zipFiles ) {
            for ( Enumeration<? extends ZipEntry> entries= zipFile.entries( ); entries.hasMoreElements( ); ) {
               ZipEntry entry= entries.nextElement( );
               if ( entry.getName( ).endsWith( ".vux" ) ) {
                  zipEntry= entry;
                  break;
               }
            }
            if ( zipEntry != null ) {
               break;
            }
         }
      }

      if ( zipEntry != null ) {
         File uxcelerTempFile= null;
         try {
            uxcelerTempFile= File.createTempFile( "project", ".vux" );
            InputStream is= archiveSet.getInputStream( zipEntry );

            FileUtil.copyToFile( is, uxcelerTempFile );
            is.close( );

            twProject.setUeXceler( true );
            UeXcelerImporter importer= new UeXcelerImporter( );
            importer.importFile( twProject.getTwId( ), uxcelerTempFile, uxcelerFile, false, twProject );

            result= true;
         }
         catch( IOException ex ) {
            Log2.logException( ex );
         }
         finally {
            if ( uxcelerTempFile != null ) {
               uxcelerTempFile.delete( );
            }
         }
      }
      return result;
   }

   /**
    * Imports one level of the tree, the trunk or a branch, then recurses into its branches.
    * diagramRecord supplies the revision row for each index: a ProjectRevisionFactory for the
    * trunk and a BranchContext for branches. prefix locates this level's entries inside the
    * archive, and projectTwId is the id of the project or branch being filled.
    */
   private void importRevisionTree( ZipArchiveSet archiveSet, TWProject twProject, String projectTwId,
         LicenseHolder licenseHolder, File revisionRoot, RevisionTree tree, Map<String, String> emailMap,
         SimpleDateFormat sdf, DiagramRecord diagramRecord, String prefix )
         throws IOException, ImportException, PersistentException, TeamworkServerControllerException {
      String diagramName= tree.getName( );

      // processActionResult.json is optional. Its entries are keyed by their revision field and
      // looked up below by the new sequential number i + 1.
      Map<Integer, ProcessActionResultData> resultMap= new HashMap<>( );
      ZipEntry zipEntry= archiveSet.getEntry( prefix + "processActionResult.json" );
      if ( zipEntry != null ) {
         InputStream is= archiveSet.getInputStream( zipEntry );
         InputStreamReader reader= new InputStreamReader( is, "UTF-8" );
         try {
            Gson gson= new Gson( );
            ProcessActionResultData[] objects= gson.fromJson( reader, ProcessActionResultData[].class );
            if ( objects != null ) {
               for ( ProcessActionResultData obj : objects ) {
                  resultMap.put( obj.getRevision( ), obj );
               }
            }
         }
         finally {
            reader.close( );
         }
      }

      RevisionEntry[] rs= tree.getRevisions( );
      // Revisions are renumbered 1, 2, 3 in tree order, but archive entries are found by their
      // original number. Example: original revisions 3 and 7 become 1 and 2, so Name.v7.vpp is
      // stored as Name.v2.vpp.
      for ( int i= 0; i < rs.length; i++ ) {
         TWProjectRevision revision= diagramRecord.revisionAt( i );
         revision.setRevision( i + 1 );
         revision.setCheckInUserName( emailMap.get( rs[i].getUser( ) ) );
         revision.setCheckInDescription( rs[i].getComment( ) );
         revision.setCheckInTime( new Timestamp( rs[i].getTime( ) ) );
         revision.setVppRevision( i + 1 );

         ProcessActionResultData data= resultMap.get( i + 1 );
         if ( data != null ) {
            TWProcessActionResult processActionResultDAO= TWProcessActionResultDAO
                  .createTWProcessActionResult( );
            CommitSession.copyResult( data, processActionResultDAO );
            processActionResultDAO.setRevision( revision );
         }

         File folder= new File( revisionRoot, sdf.format( new Date( rs[i].getTime( ) ) ) );
         // mkdir creates only the month folder itself, so revisionRoot must already exist; later
         // revisions from the same month reuse the folder.
         folder.mkdir( );

         // Only the first revision of each level gets a log file, which starts with a check-in
         // header for its user and time.
         if ( i == 0 ) {
            String logText= ProjectLog.buildCheckinHeader( emailMap.get( rs[i].getUser( ) ), rs[i].getTime( ) );
            File logFile= new File( folder, diagramName + ".v1.log" );

            try {
               PrintWriter writer= new PrintWriter( logFile );
               try {
                  writer.print( logText );
               }
               finally {
                  writer.close( );
               }
            }
            catch( FileNotFoundException ex ) {
               Log2.logException( ex );
            }
         }

         ZipEntry e= archiveSet
               .getEntry( prefix + diagramName + ".v" + rs[i].getRevision( ) + ".vpp" );
         if ( e != null ) {
            InputStream is= archiveSet.getInputStream( e );

            // The copied file is rewritten in place so its embedded revision data carries the new
            // number, mapped email, comment and time.
            File modelFile= new File( folder, diagramName + ".v" + ( i + 1 ) + ".vpp" );
            FileUtil.copyToFile( is, modelFile );
            applyVppFile( modelFile, projectTwId, rs[i], i + 1, emailMap );

            is.close( );
         }
         e= archiveSet.getEntry( prefix + diagramName + ".v" + rs[i].getRevision( ) + ".dif" );
         if ( e != null ) {
            InputStream is= archiveSet.getInputStream( e );

            File modelFile= new File( folder, diagramName + ".v" + ( i + 1 ) + ".dif" );
            FileUtil.copyToFile( is, modelFile );
            applyDiffFile( modelFile, projectTwId, rs[i], i + 1, emailMap );

            is.close( );
         }
         e= archiveSet.getEntry( prefix + diagramName + ".v" + rs[i].getRevision( ) + ".mmh" );
         if ( e != null ) {
            InputStream is= archiveSet.getInputStream( e );

            File imageFile= new File( folder, diagramName + ".v" + ( i + 1 ) + ".mmh" );
            FileUtil.copyToFile( is, imageFile );
            is.close( );
         }
      }
      // Records the revision count after every revision of this level is written.
      diagramRecord.setRevisionCount( rs.length );

      // Each branch is created from its copyFromRevision, then its row is looked up among
      // non-deleted branches of this project by name and type. A create error or a missing row
      // aborts the import with the controller exception.
      RevisionTree[] children= tree.getBranches( );
      for ( RevisionTree child : children ) {
         BranchRequest request= new BranchRequest( );
         request.setName( child.getBranchName( ) );
         int branchType= child.getBranchType( );
         request.setType( branchType );
         request.setFromRevision( child.getCopyFromRevision( ) );
         request.setProjectId( projectTwId );
         // Taken before createBranch so the emptied month folder under the branch root matches the
         // branch's creation time, as with the trunk.
         Date createDate= new Date( );
         BranchResponse branchResp= DiagramLookup.getInstance( ).createBranch( licenseHolder, request );
         if ( branchResp.getError( ) != null ) {
            Log2.error( branchResp.getError( ) );
            throw new TeamworkServerControllerException( branchResp.getError( ) );
         }
         TWBranchCriteria criteria= new TWBranchCriteria( );
         TWProjectCriteria projectCriteria= criteria.createTWProjectCriteria( );
         projectCriteria.Deleted.eq( false );
         projectCriteria.TwId.eq( twProject.getTwId( ) );
         criteria.BranchName.eq( child.getBranchName( ) );
         criteria.Delete.eq( false );
         criteria.BranchType.eq( branchType );
         TWBranch twBranch= criteria.uniqueTWBranch( );
         if ( twBranch == null ) {
            Log2.error( "Cannot find branch " + child.getBranchName( ) );
            throw new TeamworkServerControllerException( "Cannot find branch " + child.getBranchName( ) );
         }
         else {
            File branchRoot= new File( NameValidator.resolvePath( twBranch.getProjectDir( ),
                  InstanceConfig.getCurrentOrganization( ).getRepositoryFolder( ), false ) );
            FileUtil.deleteTree( new File( branchRoot, sdf.format( createDate ) ) );
            // Looked up by the id of the level currently being imported; a null getBranch() is
            // treated as the trunk case in the merge records below.
            ProjectHandle projectModel= ProjectService.findProject( projectTwId, false );
            ElementRecord branchRecord= child.getBranchMergeInfo( );
            // Records merges in the branch-merged direction with type 2. Under the trunk it links
            // the branch and the project; under another branch it links the new branch and uses
            // the parent branch as fromTwBranch.
            if ( branchRecord != null ) {
               TWMergedRevisionInfo revisionInfo= TWMergedRevisionInfoDAO.createTWMergedRevisionInfo( );
               revisionInfo.setType( 2 );
               revisionInfo.setLastMergedRevision( branchRecord.getLastMergedRevision( ) );
               revisionInfo.setRevision( branchRecord.getMergedRevisions( ) );
               if ( projectModel.getBranch( ) == null ) {
                  revisionInfo.settWBranch( twBranch );
                  revisionInfo.settWProject( twProject );
               }
               else {
                  revisionInfo.settWBranch( twBranch );
                  revisionInfo.setFromTwBranch( projectModel.getBranch( ) );
               }
               TWMergedRevisionInfoDAO.save( revisionInfo );
            }
            // Records trunk-merged info. Under the trunk it uses type 1 with the new branch and
            // the project. Under a branch it uses type 2 with the parent as tWBranch and the new
            // branch as fromTwBranch, the reverse of the record above.
            ElementRecord record= child.getTrunkMergeInfo( );
            if ( record != null ) {
               TWMergedRevisionInfo revisionInfo= TWMergedRevisionInfoDAO.createTWMergedRevisionInfo( );

               if ( projectModel.getBranch( ) == null ) {
                  revisionInfo.setType( 1 );
                  revisionInfo.settWBranch( twBranch );
                  revisionInfo.settWProject( twProject );
               }
               else {
                  revisionInfo.setType( 2 );
                  revisionInfo.settWBranch( projectModel.getBranch( ) );
                  revisionInfo.setFromTwBranch( twBranch );
               }

               revisionInfo.setLastMergedRevision( record.getLastMergedRevision( ) );
               revisionInfo.setRevision( record.getMergedRevisions( ) );
               TWMergedRevisionInfoDAO.save( revisionInfo );
            }

            // Recurses with the branch's own id, folder, revision source and an archive prefix
            // extended by the branch name.
            importRevisionTree( archiveSet, twProject, twBranch.getTwId( ), licenseHolder, branchRoot,
                  child, emailMap, sdf, new BranchContext( twBranch ), prefix + child.getBranchName( ) + "/" );
         }
      }
   }

   /**
    * A .dif file is a zip holding diff.vppdif, diffMD5.txt, vppMD5.txt and history.txt. The diff
    * is extracted, its revision data rewritten, and a new zip is built with the updated diff, a
    * freshly computed diff hash, and the other two entries copied unchanged. Without a diff.vppdif
    * entry the file is left as copied.
    */
   private void applyDiffFile( File modelFile, String projectTwId, RevisionEntry revisionEntry, int revision,
         Map<String, String> emailMap ) throws ImportException, ZipException, IOException {
      ZipFile zipFile= new ZipFile( modelFile );
      try {
         ZipEntry diffFileEntry= zipFile.getEntry( "diff.vppdif" );
         if ( diffFileEntry != null ) {
            File tmpFile= File.createTempFile( "vpts", null );
            try {
            InputStream is= zipFile.getInputStream( diffFileEntry );
            FileUtil.copyToFile( is, tmpFile );
            is.close( );
            DiffFile df= DiffFile.open( tmpFile, false );
            try {
               ModelRoot mr= df.getModelRoot( );
               applyModelCommit( mr, projectTwId, revisionEntry, revision, emailMap );
               // Written back into tmpFile before closing, so the hash computed below covers the
               // updated diff.
               df.write( mr );
            }
            finally {
               df.close( );
            }

            // rebuild the archive with the updated diff and a fresh checksum
            File tmpFile2= File.createTempFile( "vpts", null );
            ZipOutputStream out= null;

            try {
               out= new ZipOutputStream( new FileOutputStream( tmpFile2 ) );
               ZipEntry e= new ZipEntry( "diff.vppdif" );
               out.putNextEntry( e );
               FileUtil.copyToStream( tmpFile, out );
               out.closeEntry( );
               // The checksum is taken from the rewritten diff so diffMD5.txt matches the stored
               // content.
               String md5= FileHasher.hashFile( tmpFile );
               e= new ZipEntry( "diffMD5.txt" );
               out.putNextEntry( e );
               out.write( md5.getBytes( "UTF-8" ) );
               out.closeEntry( );
               tmpFile.delete( );

               ZipEntry entry= zipFile.getEntry( "vppMD5.txt" );
               InputStream in= zipFile.getInputStream( entry );
               out.putNextEntry( new ZipEntry( "vppMD5.txt" ) );
               FileUtil.copyStream( in, out );
               out.closeEntry( );

               entry= zipFile.getEntry( "history.txt" );
               in= zipFile.getInputStream( entry );
               out.putNextEntry( new ZipEntry( "history.txt" ) );
               FileUtil.copyStream( in, out );
               out.closeEntry( );
               // Closing here finishes the new zip before it replaces the original; the original
               // is deleted and the rebuilt file copied over it, and both temp files are removed
               // in the finally blocks.
               out.close( );

               modelFile.delete( );
               FileUtil.copyFile( tmpFile2, modelFile );
            }
            finally {
               try {
                  if ( out != null ) {
                     out.close( );
                  }
               }
               finally {
                  tmpFile2.delete( );
               }
            }
            }
            finally {
               tmpFile.delete( );
            }
         }
      }
      finally {
         zipFile.close( );
      }
   }

   /**
    * Handles two formats. A project archive, as detected by FileTypeChecker, stores revision data
    * in its project/.project element. Any other file is opened as a ModelFile and updated through
    * applyModelCommit. Failures in the archive branch are logged and the file keeps its copied
    * content, while ModelFile failures propagate to the caller.
    */
   private void applyVppFile( File modelFile, String projectTwId, RevisionEntry revisionEntry, int revision,
         Map<String, String> emailMap ) throws ImportException, IOException {
      if ( FileTypeChecker.isProjectArchive( modelFile ) ) {
         ProjectArchive projectArchive= null;
         try {
            projectArchive= new ProjectArchive( );
            if ( projectArchive.load( modelFile, false ) ) {
               ArchiveWriter archiveWriter= new ArchiveWriterImpl( projectArchive );
               ModelElement projectElement= ModelReader.readProject( archiveWriter );
               RevisionMetadata info= RevisionInfoFactory.fromElement( projectElement );
               info.setProjectId( projectTwId );
               info.setUser( emailMap.get( revisionEntry.getUser( ) ) );
               info.setComment( revisionEntry.getComment( ) );
               info.setTime( revisionEntry.getTime( ) );
               info.setRevision( revision );
               RevisionInfoWriter.write( info, projectElement );
               archiveWriter.write( projectElement, "project/.project" );
               projectArchive.saveTo( modelFile );
            }
         }
         catch( Exception e ) {
            Log2.logException( e );
            return;
         }
         finally {
            if ( projectArchive != null ) {
               projectArchive.close( );
            }
         }
      }
      else {
         ModelFile mf= ModelFile.open( modelFile, false, false );
         try {
            ModelRoot mr= mf.getModelRoot( );
            applyModelCommit( mr, projectTwId, revisionEntry, revision, emailMap );
            mf.save( mr );
         }
         finally {
            mf.close( );
         }
      }
   }

   /**
    * Converts the stored project data to an element, overwrites user, comment, time, revision and
    * project id, and serializes it back. revision is the new sequential number, not the archive's
    * original one.
    */
   private void applyModelCommit( ModelRoot modelRoot, String projectTwId, RevisionEntry revisionEntry,
         int revision, Map<String, String> emailMap ) throws ImportException, IOException {
      ModelElement element= ModelConverter.toElement( modelRoot.getProjectData( ) );
      RevisionMetadata info= RevisionInfoFactory.fromElement( element );
      info.setUser( emailMap.get( revisionEntry.getUser( ) ) );
      info.setComment( revisionEntry.getComment( ) );
      info.setTime( revisionEntry.getTime( ) );
      info.setRevision( revision );
      info.setProjectId( projectTwId );
      RevisionInfoWriter.write( info, element );
      modelRoot.setProjectData( ModelElementSerializer.serialize( element ) );
   }

   /**
    * Returns null when the file cannot be read as a zip or has no top-level revision.xml;
    * importProject treats null as an invalid file.
    */
   private RevisionTree loadRevisionTree( File zipFile ) {
      try {
         ZipFile zipFile2= new ZipFile( zipFile );
         try {
            return parseRevisionTree( zipFile2, "" );
         }
         finally {
            if ( zipFile2 != null ) {
               zipFile2.close( );
            }
         }
      }
      catch( ZipException ze ) {
         Log2.logException( ze );
         return null;
      }
      catch( IOException ex ) {
         Log2.logException( ex );
         return null;
      }
   }

   /**
    * Reads one level's revision.xml. description defaults to "" and branchType to -1. Revision
    * children are kept in document order, which later fixes the new revision numbers. Returns null
    * when this level's revision.xml is absent.
    */
   private RevisionTree parseRevisionTree( ZipFile zipFile, String prefix ) throws IOException {
      ZipEntry revisionEntry= zipFile.getEntry( prefix + "revision.xml" );
      if ( revisionEntry != null ) {
         InputStream is= zipFile.getInputStream( revisionEntry );
         XmlReader reader= new XmlReader( );
         XmlElement rootElement= reader.parse( is ).getRoot( );

         RevisionTree revisionTree= new RevisionTree( );
         revisionTree.setName( rootElement.getAttribute( "name" ) );
         revisionTree.setDescription( rootElement.getAttribute( "description", "" ) );
         revisionTree.setBranchType( rootElement.getInt( "branchType", -1 ) );
         revisionTree.setBranchName( rootElement.getAttribute( "branchName" ) );
         revisionTree.setCopyFromRevision( rootElement.getInt( "copyFromRevision" ) );

         for ( Iterator<XmlElement> it= rootElement.getChildren( "Revision" ); it.hasNext( ); ) {
            XmlElement entry= it.next( );
            int revision= entry.getInt( "revision" );
            String user= entry.getAttribute( "user" );
            long date= entry.getLong( "datetime" );
            String comment= entry.getAttribute( "comment" );
            RevisionEntry revEntry= new RevisionEntry( revision, user, date, comment );

            revisionTree.addRevision( revEntry );
         }

         List<String> branchNames= new ArrayList<>( );
         // Branch paths are only collected here and parsed after this level's stream is closed, so
         // nested reads do not overlap it.
         for ( Iterator<XmlElement> it= rootElement.getChildren( "Branch" ); it.hasNext( ); ) {
            XmlElement elem= it.next( );
            String branchName= elem.getAttribute( "path" );
            branchNames.add( branchName );
         }

         // Only the first MergeInfo child is read. Each merge record is created only when its
         // revisions attribute is present, paired with the matching last-merged revision number.
         XmlElement mergeInfoElement= rootElement.getChild( "MergeInfo", 0 );
         if ( mergeInfoElement != null ) {
            String branchMergedRevisions= mergeInfoElement.getAttribute( "branchMergedRevisions" );
            if ( branchMergedRevisions != null ) {
               ElementRecord branchRecord=
                     new ElementRecord(
                           branchMergedRevisions,
                           mergeInfoElement
                                 .getInt( "branchLastMergedRevision" ) );
               revisionTree.setBranchMergeInfo( branchRecord );
            }
            String trunkMergedRevisions= mergeInfoElement.getAttribute( "trunkMergedRevisions" );
            if ( trunkMergedRevisions != null ) {
               ElementRecord trunkRecord=
                     new ElementRecord(
                           trunkMergedRevisions,
                           mergeInfoElement
                                 .getInt( "trunkLastMergedRevision" ) );
               revisionTree.setTrunkMergeInfo( trunkRecord );
            }
         }

         reader.close( );
         is.close( );

         for ( String branchName : branchNames ) {
            RevisionTree branchTree=
                  parseRevisionTree( zipFile, prefix + branchName + "/" );
            // A branch whose revision.xml is absent from the archive is skipped rather than added
            // empty.
            if ( branchTree != null ) {
               revisionTree.addBranch( branchTree );
            }
         }

         return revisionTree;
      }
      return null;
   }

}
