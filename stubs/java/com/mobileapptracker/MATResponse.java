// Stand-in for com.mobileapptracker.MATResponse (HasOffers MobileAppTracker SDK, served by no registry):
// the tracker's callback interface; the stand-in tracker never calls it.
package com.mobileapptracker;

import org.json.JSONObject;

public interface MATResponse
{
	void didSucceedWithData(JSONObject data);

	void didFailWithError(JSONObject error);

	void enqueuedActionWithRefId(String refId);
}
