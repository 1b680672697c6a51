/*
 * Builds request URLs for the monitor module. The constructor fixes the module and API method
 * name. The factory methods add paging parameters, or a comma-joined list of match ids.
 */
package eu.quatavan.model.monitor.api;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;

public class MonitorUrl extends OtoApiUrl {
    public static final String MODULE = "monitor";

    public MonitorUrl(String method) {
        super(MODULE);
        setMethod(method);
    }

    public static MonitorUrl forMatchedRoutes(int offset, int numRows) {
        MonitorUrl url = new MonitorUrl("getMatchedRoutes");
        url.put("offset", offset);
        url.put("numRows", numRows);

        return url;
    }

    public static MonitorUrl forMonitoredOffers(int offset, int numRows) {
        MonitorUrl url = new MonitorUrl("getMonitoredOffers");
        url.put("offset", offset);
        url.put("numRows", numRows);

        return url;
    }

    public static MonitorUrl forMarkMatchedAsRead(Integer[] matches) {
        MonitorUrl url = new MonitorUrl("markMatchedAsRead");
        // The ids are sent as one value joined by the "," separator, e.g. {3, 7} becomes "3,7".
        url.put("matches", Base.implode(",", matches));

        return url;
    }
}
