/*
 * Writes an uploaded stream to a post's attachment file and records its size. process stores the
 * stream in the file field and then calls the base process, which calls handle. handle checks that
 * the post exists and belongs to the user and that a stream arrived. It copies the stream to the
 * path AttachmentFiles gives for the post id, then updates or creates the attachment record and
 * saves the post. The answer carries the post with the copied size.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaTopicRequestData;
import com.vp.selritia.model.TWKSelriTiaTopicsResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublisherAttachment;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.TWPublisherTopicContentDAO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;

import org.orm.PersistentException;

import app.handler.PublisherTopicMapper;
import app.notify.AttachmentFiles;
import app.project.InstanceConfig;
import common.topic.TopicContentDto;
import core.log.Log2;

/**
 * Attaches the uploaded file to a post (topic body or reply) of the user: it is kept as the post's
 * attachment file, in place of one attached before, and its size is recorded with the post. The
 * answer is the post.
 */
public class UploadFileHandler extends SelriTiaRequestHandler {

	/**
	 * Set per request by process and null when no file was uploaded; handle reads it, so handle
	 * depends on process having run first.
	 */
	private InputStream file;

	public UploadFileHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult process(TWKSelritiaRequest request, InputStream is, HttpServletRequest req) {
		// Must be assigned before super.process, because super.process calls handle, which reads
		// the field.
		file = is;
		return super.process(request, is, req);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaTopicRequestData requestData = (TWKSelriTiaTopicRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaTopicsResultData data = new TWKSelriTiaTopicsResultData();
		result.setResultData(data);
		try {
			TWPublisherTopicContent post = TWPublisherTopicContentDAO.loadByTopicContentId(requestData.getTopicContentId());
			// A missing post and another user's post get the same not-found message.
			if (post == null || !userId.equals(post.getAuthor().getTwId())) {
				data.setErrorMessage("Post " + requestData.getTopicContentId() + " not found.");
				return result;
			}
			if (file == null) {
				data.setErrorMessage("No file was uploaded.");
				return result;
			}
			File attachment = AttachmentFiles.getAttachmentFile(post.getTopicContentId());
			// Missing parent directories are created before the copy.
			attachment.getParentFile().mkdirs();
			// REPLACE_EXISTING overwrites the file of an earlier upload; Files.copy returns the
			// number of bytes copied, which becomes the recorded size.
			long size = Files.copy(file, attachment.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The first existing attachment record is reused; a new one is made only when the post
			// has none.
			TWPublisherAttachment record = post.attachments.isEmpty() ? new TWPublisherAttachment()
					: post.attachments.getIterator().next();
			record.setOrgId(InstanceConfig.getCurrentOrganizationId());
			record.setSize(size);
			post.attachments.add(record);
			TWPublisherTopicContentDAO.save(post);
			TopicContentDto content = PublisherTopicMapper.toContentDto(post);
			// The DTO's attachment size is set from the copy count after mapping the post.
			content.setAttachmentSize(size);
			data.setContents(new TopicContentDto[] { content });
		} catch (PersistentException | IOException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
