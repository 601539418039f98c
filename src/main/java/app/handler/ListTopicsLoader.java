/*
 * Lists the publisher topics of one model in a project, each with its contents. For every topic it
 * copies the author's info id, the ids, the create time, the status and the title. It then loads
 * the topic's contents with the questions first, ordered by mark index and content id. When a
 * topic has more than one question, they are merged into one numbered first entry.
 */
package app.handler;

import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherTopicCriteria;

import java.util.ArrayList;
import java.util.List;

import org.orm.PersistentException;

import app.user.LicenseHolder;
import core.log.Log2;
import core.model.PublisherTopic;
import core.model.TopicContent;

public class ListTopicsLoader extends TaskHandler<String[], PublisherTopic[]> {

    public ListTopicsLoader() {
        super(String[].class);
    }

    @Override
    protected PublisherTopic[] handle(LicenseHolder session, String[] p) {
        String projectId = p[0];
        String modelId = p[1];
        List<PublisherTopic> temp = new ArrayList<PublisherTopic>();
        try {
            TWPublisherTopicCriteria crit = new TWPublisherTopicCriteria();
            crit.projectId.eq(projectId);
            crit.diagramId.eq(modelId);
            TWPublisherTopic[] topics = crit.listTWPublisherTopic();
            for (TWPublisherTopic topic : topics) {
                PublisherTopic t = new PublisherTopic();
                // Stores the author's user info id, not the user id.
                t.setAuthorId(topic.getAuthor().getInfo().getUserInfoId());
                t.setCompositeId(topic.getCompositeId());
                t.setWireframeStateId(topic.getWireframeStateId());
                // Dates become epoch milliseconds through getTime().
                t.setCreateTime(topic.getCreateDate().getTime());
                t.setModelId(topic.getModelId());
                t.setStatus(topic.getStatus());
                t.setTitle(topic.getTitle());
                temp.add(t);
                TWPublisherTopicContentCriteria contentCrit = new TWPublisherTopicContentCriteria();
                contentCrit.replyToTopicId.eq(topic.getId());
                // The merge below assumes that the questions (isReply false) come first, at
                // indexes 0 to numQuestions-1, and this ordering is what supplies that.
                contentCrit.isReply.order(true);
                contentCrit.markIndex.order(true);
                contentCrit.topicContentId.order(true);
                TWPublisherTopicContent[] contents = contentCrit.listTWPublisherTopicContent();
                int numQuestions = 0;
                List<TopicContent> tempContents = new ArrayList<TopicContent>();
                for (TWPublisherTopicContent content : contents) {
                    if (content.getIsReply() == false) {
                        numQuestions++;
                    }
                    TopicContent c = new TopicContent();
                    c.setAuthorId(content.getAuthor().getInfo().getUserInfoId());
                    c.setContent(content.getContent());
                    c.setPostTime(content.getPostDate().getTime());
                    tempContents.add(c);
                }
                // Merge multiple questions into the first content
                if (numQuestions > 1) {
                    TopicContent c = tempContents.get(0);
                    StringBuffer newContentBuffer = new StringBuffer();
                    for (int i = 0; i < numQuestions; i++) {
                        newContentBuffer.append((i + 1) + ": " + tempContents.get(i).getContent() + "\n");
                    }
                    c.setContent(newContentBuffer.toString());
                    for (int i = 1; i < numQuestions; i++) {
                        // Always removes index 1, because each removal shifts the next question
                        // down into that slot.
                        tempContents.remove(1);
                    }
                }
                t.setContents(tempContents.toArray(new TopicContent[tempContents.size()]));
            }
        } catch (PersistentException ex) {
            Log2.error(ex);
            // null, as the other loaders answer after a persistence error, not a partial list
            return null;
        }
        return (PublisherTopic[]) temp.toArray(new PublisherTopic[temp.size()]);
    }
}
