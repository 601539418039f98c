/*
 * Follows or unfollows a topic for the session's user, or for another user when the request names
 * a user-info id. It returns the bare result early when findServerHash, given the result data,
 * yields null. Any exception from TopicFollower becomes an error message on the result.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaFollowTopicRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import app.notify.TopicFollower;
import core.log.Log2;

public class FollowTopicHandler extends SelriTiaRequestHandler {

	public FollowTopicHandler(SelriTiaClientRefreshHash refreshHash, String authToken) {
		super(refreshHash, authToken);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaFollowTopicRequestData requestData = (TWKSelriTiaFollowTopicRequestData) request
				.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData resultData = new TWKSelritiaResultData();
		result.setResultData(resultData);
		if (findServerHash(resultData) == null) {
			return result;
		}

		try {
			TopicFollower follower = new TopicFollower(requestData.getTopicId(), refreshHash);
			// A null user-info id means the follow applies to the session's own user; otherwise it
			// applies to the given user.
			if (requestData.getUserInfoId() == null) {
				follower.follow(requestData.isFollow());
			} else {
				follower.follow(requestData.isFollow(), requestData.getUserInfoId());
			}
		} catch (Exception e) {
			Log2.error(e);
			resultData.setErrorMessage(e.getMessage());
		}
		return result;
	}

}
