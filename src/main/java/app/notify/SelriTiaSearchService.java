/*
 * Searches publisher discussion topics and replies on behalf of the user tied to a client session,
 * and keeps that user's search history. searchTopics gathers the diagrams shared with the user and
 * the projects and branches they can reach, directly or through a group. It then collects the IDs
 * of topics whose title or any content matches the text, and stores them with the search word on
 * the server-side session object. loadSearchResult pages through that stored list, 20 topics per
 * call, and removes each page's IDs so the next call returns the next page. History entries are
 * stored per user, refreshed on repeated words and capped at the same page size.
 */
package app.notify;

import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.model.selritia.SearchHistoryDTO;
import com.vp.vpserver.client.model.selritia.SearchReplyResultDTO;
import com.vp.vpserver.client.model.selritia.SearchResultDTO;
import com.vp.vpserver.client.model.selritia.SearchTopicResultDTO;
import com.vp.vpserver.client.model.selritia.result.SelriTiaRequestResult;
import com.vp.vpserver.server.model.PmSearchHistory;
import com.vp.vpserver.server.model.PmSearchHistoryCriteria;
import com.vp.vpserver.server.model.PmSearchHistoryDAO;
import com.vp.vpserver.server.model.TWBranchCriteria;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherTopicCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;
import com.vp.vpserver.server.publisher.model.ShowingSelriTiaSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.project.TextEscaper;

public class SelriTiaSearchService {
    /**
     * Identifies the client session; its client ID is used to look up the server-side session
     * object when none was supplied.
     */
    private final SelriTiaClientRefreshHash clientHash;

    private static final int PAGE_SIZE = 20;
    /**
     * May be null after construction; getServerHash() fills it lazily, and it also carries the
     * paging state that searchTopics writes and loadSearchResult reads.
     */
    private SelriTiaServerRefreshHash serverHash;

    public SelriTiaSearchService(SelriTiaClientRefreshHash clientHash, SelriTiaServerRefreshHash serverHash) {
        this.clientHash = clientHash;
        this.serverHash = serverHash;
    }

    /**
     * The first call resolves the server-side session from BackgroundServices by client ID and
     * caches it, so later calls reuse the same object.
     */
    private SelriTiaServerRefreshHash getServerHash() {
        if (serverHash == null) {
            serverHash = BackgroundServices.getInstance().findServerHash(clientHash.getClientId());
        }
        return serverHash;
    }

    ///////////////////////////////////////////////////////
    /////////////////// search /////////////////////////////
    ///////////////////////////////////////////////////////

    public SelriTiaRequestResult<SearchResultDTO> searchTopics(String searchText) throws PersistentException {
        // searchText must be non-null; it is trimmed before being saved to history and matched, so
        // "  uml " and "uml" count as the same search.
        searchText = searchText.trim();

        saveSearchHistory(searchText);

        // Selects the vpId of every published diagram shared with this user, leaving out diagrams
        // whose project is flagged deleted.
        TWPublishSharedDiagramCriteria sdc = new TWPublishSharedDiagramCriteria();
        sdc.createSharedToCriteria().createUserCriteria().createInfoCriteria().userInfoId.eq(getServerHash().getUserInfoId());
        TWPublishDiagramCriteria pdc = new TWPublishDiagramCriteria(sdc.createCriteria("publishDiagram", "diagram"));
        TWProjectCriteria pc1 = pdc.createProjectCriteria();
        pc1.Deleted.ne(true);
        sdc.setProjection(Projections.property("diagram.vpId"));

        List<String> vpIdList = sdc.list();
        String[] diagramVpIds = new String[vpIdList.size()];
        for (int i = 0; i < diagramVpIds.length; i++) {
            diagramVpIds[i] = vpIdList.get(i);
        }

        // The set merges project TwIds from direct membership and from group membership, so a
        // project reachable both ways is counted once.
        Set<String> twIds = new HashSet<String>();
        VPUser_TWProjectCriteria upc = new VPUser_TWProjectCriteria();
        upc.createVPUserCriteria().createInfoCriteria().userInfoId.eq(getServerHash().getUserInfoId());
        upc.createAlias("tWProject", "project");
        upc.add(Restrictions.ne("project.Deleted", true));
        upc.setProjection(Projections.property("project.TwId"));
        List<String> upList = upc.list();
        for (String twId : upList) {
            twIds.add(twId);
        }

        VPUserGroup_TWProjectCriteria ucgp = new VPUserGroup_TWProjectCriteria();
        ucgp.createVPUserGroupCriteria().createUsersCriteria().createInfoCriteria().userInfoId.eq(getServerHash().getUserInfoId());
        ucgp.createAlias("tWProject", "project");
        ucgp.add(Restrictions.ne("project.Deleted", true));
        ucgp.setProjection(Projections.property("project.TwId"));
        List<String> ucgpList = ucgp.list();
        for (String twId : ucgpList) {
            twIds.add(twId);
        }

        // Only runs when the user has at least one project, which keeps the IN clause below from
        // being empty.
        if (twIds.size() > 0) {
            TWBranchCriteria bc = new TWBranchCriteria();
            TWProjectCriteria pc2 = bc.createTWProjectCriteria();
            pc2.Deleted.ne(true);

            // Adds the TwIds of branches belonging to those projects, so topics posted on a branch
            // are found as well as topics on the project itself.
            pc2.TwId.in(twIds.toArray(new String[twIds.size()]));

            bc.setProjection(Projections.property("TwId"));
            List<String> bcList = bc.list();
            for (String twId : bcList) {
                twIds.add(twId);
            }
        }
        String[] projectTwIds = twIds.toArray(new String[twIds.size()]);

        //do search on TWPublisherTopicContent first
        Set<Number> topicIds = new HashSet<Number>();
        TWPublisherTopicContentCriteria ptcc = new TWPublisherTopicContentCriteria();
        ptcc.content.ilike("%" + searchText + "%");

        // A topic is in scope if it belongs to a shared diagram or to a reachable project or
        // branch; each branch below builds only the IN clauses that have values.
        if (diagramVpIds.length > 0 && projectTwIds.length > 0) {
            ptcc.createReplyToTopicCriteria()
                    .add(
                            Restrictions.or(
                                    Restrictions.in("diagramId", Arrays.asList(diagramVpIds)),
                                    Restrictions.in("projectId", Arrays.asList(projectTwIds))
                            ));
        } else if (diagramVpIds.length > 0) {
            ptcc.createReplyToTopicCriteria().diagramId.in(diagramVpIds);
        } else if (projectTwIds.length > 0) {
            ptcc.createReplyToTopicCriteria().projectId.in(projectTwIds);
        } else {
            // With no diagrams and no projects the restriction 1=0 makes the query return nothing,
            // instead of searching every topic or emitting an empty IN list.
            ptcc.add(Restrictions.sqlRestriction("1=0"));
        }

        // Returns the ID of the topic each matching content row belongs to, so a match in a reply
        // surfaces its parent topic.
        ptcc.setProjection(Projections.property("replyToTopic.Id"));
        List<Number> replyTopicIds = ptcc.list();
        for (Number id : replyTopicIds) {
            topicIds.add(id);
        }

        // do search on TWPublisherTopic
        TWPublisherTopicCriteria ptc = new TWPublisherTopicCriteria();
        // ilike makes the title match case-insensitive, with the text allowed anywhere in the
        // title.
        ptc.title.ilike("%" + searchText + "%");

        if (diagramVpIds.length > 0 && projectTwIds.length > 0) {
            ptc.add(
                    Restrictions.or(
                            Restrictions.in("diagramId", Arrays.asList(diagramVpIds)),
                            Restrictions.in("projectId", Arrays.asList(projectTwIds))
                    ));
        } else if (diagramVpIds.length > 0) {
            ptc.diagramId.in(diagramVpIds);
        } else if (projectTwIds.length > 0) {
            ptc.projectId.in(projectTwIds);
        } else {
            ptc.add(Restrictions.sqlRestriction("1=0"));
        }

        ptc.setProjection(Projections.property("Id"));
        List<Number> topicIdList = ptc.list();
        for (Number id : topicIdList) {
            topicIds.add(id);
        }

        // The word and the merged ID set replace any earlier search on this session, which
        // restarts paging from the first page.
        ShowingSelriTiaSearch showing = new ShowingSelriTiaSearch();
        showing.setWord(searchText);
        int[] topicIdArray = new int[topicIds.size()];
        Number[] ids = topicIds.toArray(new Number[topicIds.size()]);
        for (int i = 0; i < ids.length; i++) {
            topicIdArray[i] = ids[i].intValue();
        }
        showing.setMatchedTopicIds(topicIdArray);
        // Uses the field directly; the getServerHash() calls above have already filled it.
        serverHash.setShowingSearch(showing);

        // Returns the first page of the search just stored.
        return loadSearchResult();
    }

    /**
     * Each call reads the stored ID list, returns up to PAGE_SIZE of those topics and removes them
     * from the list, so repeated calls step through the results; once the list is empty the result
     * carries no topics.
     */
    public SelriTiaRequestResult<SearchResultDTO> loadSearchResult() throws PersistentException {
        SearchResultDTO result = new SearchResultDTO();
        ShowingSelriTiaSearch showing = getServerHash().getShowingSearch();
        if (showing.getMatchedTopicIds() != null && showing.getMatchedTopicIds().length > 0) {
            TWPublisherTopicCriteria ptc = new TWPublisherTopicCriteria();
            ptc.Id.in(showing.getMatchedTopicIds());
            ptc.lastReplyAt.order(false);
            // Ordered by lastReplyAt descending, so each page holds the most recently active of
            // the remaining topics.
            ptc.setMaxResults(PAGE_SIZE);
            TWPublisherTopic[] topics = ptc.listTWPublisherTopic();

            // True whenever a full page of 20 came back, even if no IDs remain after this page.
            result.setHasMore(topics.length >= PAGE_SIZE);

            if (topics.length > 0) {
                // Maps each topic's database ID to its result object so the content rows loaded
                // below can be attached to the right topic.
                Map<Number, SearchTopicResultDTO> tidMaps = new HashMap<Number, SearchTopicResultDTO>();
                SearchTopicResultDTO[] topicResults = new SearchTopicResultDTO[topics.length];
                for (int i = 0; i < topics.length; i++) {
                    SearchTopicResultDTO topicResult = new SearchTopicResultDTO();
                    int diagramId = DiagramIdResolver.resolveDiagramId(topics[i].getProjectId(), topics[i].getDiagramId(), topics[i].getWireframeStateId());
                    topicResult.setActionType(topics[i].getActionType());
                    topicResult.setDiagramId(diagramId);
                    topicResult.setDiagramVpId(topics[i].getDiagramId());
                    topicResult.setWireframeStateId(topics[i].getWireframeStateId());
                    topicResult.setProjectTwId(topics[i].getProjectId());
                    topicResult.setTopicId(topics[i].getTopicId());
                    topicResult.setModelId(topics[i].getModelId());
                    topicResult.setCompositeId(topics[i].getCompositeId());
                    topicResult.setSubject(TextEscaper.escape(topics[i].getTitle()));

                    topicResults[i] = topicResult;
                    tidMaps.put(topics[i].getId(), topicResult);
                }
                result.setTopics(topicResults);

                Integer[] actualTopicIds = new Integer[topics.length];
                for (int i = 0; i < actualTopicIds.length; i++) {
                    actualTopicIds[i] = topics[i].getId();
                }

                Map<SearchTopicResultDTO, List<SearchReplyResultDTO>> replyMaps = new HashMap<SearchTopicResultDTO, List<SearchReplyResultDTO>>();
                TWPublisherTopicContentCriteria tcc = new TWPublisherTopicContentCriteria();
                // Loads, for this page's topics, every non-reply row (the topic's own content)
                // plus every reply whose content matches the search word.
                tcc.replyToTopicId.in(actualTopicIds);
                tcc.add(Restrictions.or(
                        Restrictions.ilike("content", "%" + showing.getWord() + "%"),
                        Restrictions.eq("isReply", false)));

                for (TWPublisherTopicContent tc : tcc.listTWPublisherTopicContent()) {
                    // Looks the topic up by ID; rows whose topic is not on this page are ignored.
                    SearchTopicResultDTO topic = tidMaps.get(tc.getReplyToTopic().getId());
                    if (topic != null) {
                        if (tc.getIsReply()) {
                            List<SearchReplyResultDTO> replies = replyMaps.get(topic);
                            if (replies == null) {
                                replies = new ArrayList<SearchReplyResultDTO>();
                                replyMaps.put(topic, replies);
                            }

                            SearchReplyResultDTO reply = new SearchReplyResultDTO();
                            String replyContent = tc.getContent();
                            if (replyContent != null) {
                                // indexOf is case-sensitive while the query used ilike, so a reply
                                // that matched only in a different case gets -1 here and is not
                                // shortened.
                                int wordIndex = replyContent.indexOf(showing.getWord());
                                // For example, with the word at index 80, the first 50 characters
                                // are trimmed, "..." is appended and the text continues from index
                                // 80; below 53 the reply is kept whole.
                                if (wordIndex >= 53) { //shorten the content with "..." before the matched word
                                    replyContent = replyContent.substring(0, 50).trim() + "..." + replyContent.substring(wordIndex);
                                }
                                replyContent = TextEscaper.escape(replyContent);
                            }
                            reply.setContent(replyContent);
                            reply.setPostAt(tc.getPostDate().getTime());
                            replies.add(reply);
                        } else {
                            // A non-reply row supplies the topic's own content, escaped like the
                            // subject.
                            topic.setContent(
                                    tc.getContent() == null
                                            ? null
                                            : TextEscaper.escape(tc.getContent()));
                        }
                    }
                }

                // Replies are collected in lists while iterating and copied to arrays only here,
                // once every row has been seen; within a topic they keep the order the query
                // returned.
                for (Map.Entry<SearchTopicResultDTO, List<SearchReplyResultDTO>> e : replyMaps.entrySet()) {
                    List<SearchReplyResultDTO> replies = e.getValue();
                    SearchReplyResultDTO[] replyArray = replies.toArray(new SearchReplyResultDTO[replies.size()]);
                    e.getKey().setReplies(replyArray);
                }

                // might need to update the matched results ids
                HashSet<Number> actualTopicIdSet = new HashSet<Number>();
                // Rebuilds the remaining IDs by removing this page's IDs from the stored list; for
                // example, 45 stored IDs leave 25 after the first call and 5 after the second.
                for (int actualTopicId : showing.getMatchedTopicIds()) {
                    actualTopicIdSet.add(actualTopicId);
                }
                actualTopicIdSet.removeAll(Arrays.asList(actualTopicIds));
                Number[] newTopicIds = actualTopicIdSet.toArray(new Number[actualTopicIdSet.size()]);
                int[] newMatchedTopicIds = new int[newTopicIds.length];
                for (int i = 0; i < newMatchedTopicIds.length; i++) {
                    newMatchedTopicIds[i] = newTopicIds[i].intValue();
                }
                showing.setMatchedTopicIds(newMatchedTopicIds);
            }
        }

        return new SelriTiaRequestResult<SearchResultDTO>(clientHash, result);
    }

    /**
     * Called by searchTopics before the search runs, so every search is recorded for the user even
     * if it matches nothing.
     */
    private void saveSearchHistory(String words) throws PersistentException {
        PmSearchHistoryCriteria shc = new PmSearchHistoryCriteria();
        shc.searchByUserId.eq(getServerHash().getUserInfoId());
        shc.words.eq(words);
        PmSearchHistory[] psa = shc.listPmSearchHistory();
        // Repeating a saved search only refreshes its timestamp on each existing row, so no new
        // row is added and no pruning happens.
        if (psa.length > 0) {
            for (PmSearchHistory ps : psa) {
                ps.setSearchAt(System.currentTimeMillis());
                PmSearchHistoryDAO.save(ps);
            }
        } else {
            PmSearchHistory ps = new PmSearchHistory();
            ps.setSearchByUserId(getServerHash().getUserInfoId());
            ps.setSearchAt(System.currentTimeMillis());
            ps.setWords(words);
            PmSearchHistoryDAO.save(ps);

            // Counts the user's rows after inserting the new one, so the cap is checked against
            // the new total.
            PmSearchHistoryCriteria shc2 = new PmSearchHistoryCriteria();
            shc2.searchByUserId.eq(getServerHash().getUserInfoId());
            shc2.setProjection(Projections.rowCount());
            int searchHistoryCount = ((Number) shc2.uniqueResult()).intValue();
            if (searchHistoryCount > PAGE_SIZE) { //keep only the 20 most recent entries
                PmSearchHistoryCriteria shc3 = new PmSearchHistoryCriteria();
                shc3.searchByUserId.eq(getServerHash().getUserInfoId());
                shc3.searchAt.order(true);
                // Ascending searchAt order puts the oldest rows first; with 23 rows, the 3 oldest
                // are fetched and deleted.
                shc3.setMaxResults(searchHistoryCount - PAGE_SIZE);
                PmSearchHistory[] psa3 = shc3.listPmSearchHistory();
                for (PmSearchHistory ps3 : psa3) {
                    PmSearchHistoryDAO.delete(ps3);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////
    ////////////////// search history ////////////////////
    //////////////////////////////////////////////////////

    public SelriTiaRequestResult<SearchHistoryDTO[]> getSearchHistory() throws PersistentException {
        // Wraps the history, newest first, in a request result tied to the same client session.
        List<SearchHistoryDTO> list = loadSearchHistory();
        return new SelriTiaRequestResult<SearchHistoryDTO[]>(clientHash, list.toArray(new SearchHistoryDTO[list.size()]));
    }

    private List<SearchHistoryDTO> loadSearchHistory() throws PersistentException {
        PmSearchHistoryCriteria shc = new PmSearchHistoryCriteria();
        shc.searchByUserId.eq(getServerHash().getUserInfoId());
        // Sorted by searchAt descending, so the most recent search comes first.
        shc.searchAt.order(false);
        PmSearchHistory[] psa = shc.listPmSearchHistory();

        List<SearchHistoryDTO> list = new ArrayList<SearchHistoryDTO>();
        for (PmSearchHistory ps : psa) {
            list.add(DtoConverter.toSearchHistory(ps));
        }
        return list;
    }
}
