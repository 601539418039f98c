/*
 * Converts stored publisher topics and their posts into transfer objects, escaping title and
 * content text through TextEscaper.
 */
package app.handler;

import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicContent;

import app.project.TextEscaper;
import common.topic.TopicContentDto;
import common.topic.TopicDto;

public class PublisherTopicMapper {

	public static TopicDto toTopicDto(TWPublisherTopic topic, int page){
		TopicDto dto = new TopicDto();

		dto.setCreateDate(topic.getCreateDate());
		dto.setId(topic.getId());
		dto.setTitle(TextEscaper.escape(topic.getTitle()));
		
		// toArray is given "postDate"; the last element of the returned array supplies the
		// last-poster fields. The topic needs at least one reply, since an empty array makes the
		// index below -1 and throws.
		TWPublisherTopicContent[] latestReplies = topic.replies.toArray("postDate");
		
		TWPublisherTopicContent lastReply = latestReplies[latestReplies.length-1];
		dto.setLastPosterEmail(lastReply.getAuthor().getInfo().getEmail());
		dto.setLastPosterName(lastReply.getAuthor().getInfo().getName());
		dto.setLastPostDate(lastReply.getPostDate());
		// The reply count is the full length of that array.
		dto.setReplyCount(latestReplies.length);
		dto.setPage(page);
		dto.setModelId(topic.getModelId());
		return dto;
	}
	
	public static TopicContentDto toContentDto(TWPublisherTopicContent content){
		TopicContentDto dto = new TopicContentDto();
		dto.setAuthorName(content.getAuthor().getInfo().getName());
		dto.setAuthorEmail(content.getAuthor().getInfo().getEmail());
		dto.setPostDate(content.getPostDate());
		// Null content stays null instead of being passed to the escaper.
		dto.setContent(content.getContent() == null ? null : TextEscaper.escape(content.getContent()));
		dto.setId(content.getId());
		TWPublisherTopicContent replyTo = null;
		dto.setReplyToId(replyTo == null ? null : Integer.valueOf(replyTo.getId()));
		return dto;		
	}
}
