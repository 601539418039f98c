/*
 * Serves the shared-diagram views of a client session: listing diagrams shared with the current
 * user and looking up authors for a project or branch. The TwId given at construction can name
 * either a project or a branch; queries match it against both through a disjunction of project-ID
 * and branch-ID subqueries. The server-side session object is resolved lazily from the client ID
 * when not supplied, and the show and stop calls toggle its shared-diagram flags. Results are
 * turned into summary and author lookup objects for the client.
 */
package app.notify;

import com.vp.vpserver.client.model.selritia.AuthorLookupDTO;
import com.vp.vpserver.client.model.selritia.DiagramSummaryDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.model.selritia.result.SelriTiaRequestResult;
import com.vp.vpserver.client.model.task.ClientRefreshHash;
import com.vp.vpserver.server.model.TWBranchDetachedCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDetachedCriteria;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.DistinctRootEntityResultTransformer;
import org.orm.PersistentException;

import app.report.MilestoneCriteriaFactory;
import app.repository.ProjectService;

public class SharedDiagramService {
    /**
     * May be null; findSharedDiagrams then applies no project, diagram or wireframe filter, while
     * the author lookups use it directly.
     */
    private String twId;
    private SelriTiaClientRefreshHash clientHash;
    private SelriTiaServerRefreshHash serverHash;


    public SharedDiagramService(String twId, SelriTiaClientRefreshHash clientHash) {
        this.twId = twId;
        this.clientHash = clientHash;
    }

    public SharedDiagramService(String twId, SelriTiaClientRefreshHash clientHash, SelriTiaServerRefreshHash serverHash) {
        this.twId = twId;
        this.clientHash = clientHash;
        this.serverHash = serverHash;
    }

    /**
     * Resolves the server-side session from BackgroundServices by client ID on first use and
     * caches it for later calls.
     */
    private SelriTiaServerRefreshHash getServerHash() {
        if(serverHash == null) {
            serverHash = BackgroundServices.getInstance().findServerHash(clientHash.getClientId());
        }
        return serverHash;
    }

    public int getUserInfoId() {
        return getServerHash().getUserInfoId();
    }

    /**
     * Clears both the showing flag and the reload flag on the session and returns an empty
     * payload.
     */
    public SelriTiaRequestResult<Void> stopShowingSharedDiagrams() {
        SelriTiaServerRefreshHash serverHash = getServerHash();
        serverHash.setShowingSharedDiagrams(false);
        serverHash.setSharedDiagramsReload(false);
        return new SelriTiaRequestResult<>(clientHash, null);
    }

    /**
     * Sets the showing flag before loading, then returns the same list listSharedDiagrams builds,
     * as an array.
     */
    public SelriTiaRequestResult<DiagramSummaryDTO[]> showSharedDiagrams() throws PersistentException {
        getServerHash().setShowingSharedDiagrams(true);
        List<DiagramSummaryDTO> list = listSharedDiagrams();
        return new SelriTiaRequestResult<>(clientHash, list.toArray(new DiagramSummaryDTO[list.size()]));
    }

    public List<DiagramSummaryDTO> listSharedDiagrams() throws PersistentException {
        return findSharedDiagrams(getUserInfoId(), null, null);
    }

    /**
     * Returns diagrams shared to the user with the given user info ID, one summary per share row.
     */
    public List<DiagramSummaryDTO> findSharedDiagrams(int userInfoId, String diagramVpId, String wireframeStateId) throws PersistentException {
        TWPublishSharedDiagramCriteria criteria = new TWPublishSharedDiagramCriteria();
        criteria.createSharedToCriteria().createUserCriteria().createInfoCriteria().userInfoId.eq(userInfoId);
        // The diagram and wireframe filters are applied only inside this block, so they have no
        // effect when twId is null.
        if (twId != null) {
            TWProjectDetachedCriteria projectCriteria = new TWProjectDetachedCriteria();
            projectCriteria.TwId.eq(twId);
            projectCriteria.setProjection(Projections.id());
            TWBranchDetachedCriteria branchCriteria = new TWBranchDetachedCriteria();
            branchCriteria.TwId.eq(twId);
            branchCriteria.setProjection(Projections.id());
            TWPublishDiagramCriteria pdc = criteria.createPublishDiagramCriteria();

            if (diagramVpId != null) {
                pdc.vpId.eq(diagramVpId);
            }
            // Passing a diagram ID without a wireframe state ID matches only rows whose wireframe
            // state is null; passing both matches that exact state.
            if (wireframeStateId != null) {
                pdc.vpWireframeStateId.eq(wireframeStateId);
            } else if (diagramVpId != null) {
                pdc.vpWireframeStateId.isNull();
            }

            // A published diagram belongs to either a project or a branch, so matching either ID
            // lets one TwId cover both cases.
            pdc.add(Restrictions.disjunction()
                    .add(Subqueries.propertyEq("project.Id", projectCriteria.getDetachedCriteria()))
                    .add(Subqueries.propertyEq("branch.Id", branchCriteria.getDetachedCriteria())));

        }

        TWPublishSharedDiagram[] diagrams = criteria.listTWPublishSharedDiagram();
        List<DiagramSummaryDTO> dsList = new ArrayList<>();
        for (TWPublishSharedDiagram dg : diagrams) {
            TWPublishDiagram pd = dg.getPublishDiagram();
            DiagramSummaryDTO ds = new DiagramSummaryDTO();
            ds.setId(pd.getDiagramId());
            ds.setName(pd.getName());
            ds.setTwId(pd.getVpId());
            ds.setWireframeStateId(pd.getVpWireframeStateId());
            ds.setType(pd.getType());
            if (pd.getLastModifiedAt() != null) {
                ds.setLastModified(pd.getLastModifiedAt().getTime());
            }
            ds.setLastModifiedByUserName(pd.getLastModifiedByUserName());
            // Uses the project's TwId when the diagram has a project, otherwise the branch's.
            ds.setProjectTwId(pd.getProject() != null ? pd.getProject().getTwId() : pd.getBranch().getTwId());
            // The thumbnail URL is built from the diagram's numeric ID with a fixed k=l query
            // parameter.
            ds.setThumbnailPath("/publish/thumbnail/" + pd.getDiagramId() + "?k=l");
            ds.setLastVisited(dg.getLastVisitedAt());
            ds.setSharedOn(dg.getSharedAt());
            ds.setSharedBy(dg.getSharedBy());
            ds.setCommentsMadeByUser(dg.getPostedCount());
            dsList.add(ds);
        }


        return dsList;
    }

    public AuthorLookupDTO[] loadAuthors() throws PersistentException {
        // the project itself, or the project of the branch
        TWProject project = ProjectService.findProject(twId, true).getProject();
        // Lists the project's user infos through MilestoneCriteriaFactory, passing a freshly
        // created ClientRefreshHash rather than this session's hash.
        Object[] userInfos = new MilestoneCriteriaFactory(project.getProjectId(), new ClientRefreshHash()).listUserInfos(true, null, null).toArray();
        AuthorLookupDTO[] authors = new AuthorLookupDTO[userInfos.length];
        for (int i = 0, c = userInfos.length; i < c; i++) {
            authors[i] = AuthorLookupMapper.toAuthorLookup((VPUserInfo) userInfos[i]);
        }
        return authors;
    }

    public AuthorLookupDTO[] searchAuthors(String diagramVpId, String wireframeStateId) throws PersistentException {
        VPUserCriteria uc = new VPUserCriteria();

        TWProjectDetachedCriteria projectCriteria = new TWProjectDetachedCriteria();
        projectCriteria.TwId.eq(twId);
        projectCriteria.setProjection(Projections.id());
        TWBranchDetachedCriteria branchCriteria = new TWBranchDetachedCriteria();
        branchCriteria.TwId.eq(twId);
        branchCriteria.setProjection(Projections.id());

        // Joins users to their publisher viewer records, to the diagrams shared through them and
        // to the published diagram, so only users with a share on this project or branch are
        // selected.
        TWPublishDiagramCriteria pdc = uc.createPublisherViewersCriteria()
                .createSharedDiagramsCriteria()
                .createPublishDiagramCriteria();

        // Same filter rules as findSharedDiagrams: a diagram ID without a state ID matches only
        // rows with a null wireframe state.
        if (diagramVpId != null) {
            pdc.vpId.eq(diagramVpId);
        }
        if (wireframeStateId != null) {
            pdc.vpWireframeStateId.eq(wireframeStateId);
        } else if (diagramVpId != null) {
            pdc.vpWireframeStateId.isNull();
        }
        pdc.add(Restrictions.disjunction()
                .add(Subqueries.propertyEq("project.Id", projectCriteria.getDetachedCriteria()))
                .add(Subqueries.propertyEq("branch.Id", branchCriteria.getDetachedCriteria())));

        // The joins yield one row per matching share, so the distinct-root transformer collapses
        // them to one entry per user.
        uc.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);

        VPUser[] users = uc.listVPUser();
        AuthorLookupDTO[] authors = new AuthorLookupDTO[users.length];
        for (int i = 0, c = users.length; i < c; i++) {
            VPUser u = users[i];
            AuthorLookupDTO a = AuthorLookupMapper.toAuthorLookup(u.getInfo());
            TWPublisherViewer[] viewers = u.publisherViewers.toArray();
            // A user counts as accepted unless one of their viewer records has an invite code with
            // no accept time, so one pending invitation marks the user as not accepted.
            boolean accepted = true;
            for (TWPublisherViewer viewer : viewers) {
                if (viewer.getInviteCode() != null && viewer.getAcceptInviteAt() == null) {
                    accepted = false;
                    break;
                }
            }
            a.setAccepted(accepted);
            authors[i] = a;
        }
        return authors;
    }
}
