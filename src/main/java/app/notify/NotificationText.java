/*
 * Builds the text parts of a notification about a single diagram post. These are a link into
 * selritia.jsp pointing at the diagram, model and topic, the escaped topic title and content, and
 * a short time stamp of the update.
 */
package app.notify;

import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublisherUpdate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.project.TextEscaper;

/** Selritia format for single diagram posts. */
class NotificationText {
    
    public final String url;
    public final String title;
    public final String updated;
    public final String content;
    
    public NotificationText(String baseurl, TWPublishDiagram diagram, TWPublisherUpdate update) {
        // Example: base, diagram 7, model 9 and topic 12 give
        // base/selritia.jsp#did=7&mid=9&tid=12. The mid part is left out when the model id is
        // null.
        StringBuffer urlBuf = new StringBuffer(baseurl + "/selritia.jsp#did=" + diagram.getDiagramId());
        if (update.getTopicContent().getReplyToTopic().getModelId() != null) {
            urlBuf.append("&mid=" + update.getTopicContent().getReplyToTopic().getModelId());
        }
        urlBuf.append("&tid=" + update.getTopicContent().getReplyToTopic().getTopicId());
        url = urlBuf.toString();
        
        // Title and content are escaped with TextEscaper; a null content stays null instead of
        // being escaped.
        title = TextEscaper.escape(update.getTopicContent().getReplyToTopic().getTitle());
        updated = formatTime(update.getUpdateDate().getTime());
        content = update.getTopicContent().getContent() == null ? null : TextEscaper.escape(update.getTopicContent().getContent());
    }

    private String formatTime(long stamp) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(stamp);
        // An update from today, matched on year, month and day in the default time zone, shows as
        // 24-hour time such as 14:05. Any other day shows as month and day such as Mar 04, with no
        // year, so dates from different years can look alike.
        if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) == time.get(Calendar.MONTH) &&
                now.get(Calendar.DATE) == time.get(Calendar.DATE)) {
            return new SimpleDateFormat("HH:mm").format(new Date(stamp));
        }
        else {
            return new SimpleDateFormat("MMM dd").format(new Date(stamp));
        }
    }
}
