/*
 * Holds the monitor screens' network loads as one lazily created shared instance. Each load builds
 * a MonitorUrl for a page given by offset and row count, runs it in an OtoApiTask, and hands the
 * parsed result to a listener interface. Both loads skip the request while the session is logged
 * out. Both check the response with BaseApiResponse and show its errors when it is invalid.
 */
package eu.quatavan.model.monitor;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.monitor.api.MatchedRoutes;
import eu.quatavan.model.monitor.api.MonitorOffers;
import eu.quatavan.model.monitor.api.MonitorUrl;
import eu.quatavan.model.session.OtoSession;

import java.util.List;

public class MonitorManager {
    static private MonitorManager mInstance;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    static public MonitorManager getInstance() {
        if(mInstance == null)
            mInstance = new MonitorManager();

        return mInstance;
    }

    public interface OnMatchedRoutesLoadListener {
        public void onLoad(List<MatchedRoutes.MatchedRoute> routes);
    }

    public interface OnMonitoredOffersListener {
        public void onLoad(List<MonitorOffers.MonitorOffer> offers);
    }

    /**
     * Passes result.routes to the listener only for a valid response. On an invalid response or
     * error the errors are shown and the listener is not called, so a caller waiting on it gets no
     * reply.
     */
    public void loadMatchedRoutes(int offset, int numRows, final OnMatchedRoutesLoadListener listener) {
        OtoApiTask.OnApiResponseExListener<MatchedRoutes> callback = new OtoApiTask.OnApiResponseExListener<MatchedRoutes>() {
            @Override
            public void onApiResponse(MatchedRoutes result, OtoApiException error) {
                if(!BaseApiResponse.isValid(result, error))
                    BaseApiResponse.showErrors(result, error);
                else if(listener != null)
                    listener.onLoad(result.routes);
            }
        };

        // The callback is built even when logged out, but then it is never used and no request is
        // sent.
        if(OtoSession.getInstance().isLogged()) {
            MonitorUrl url = MonitorUrl.forMatchedRoutes(offset, numRows);
            OtoApiTask<MatchedRoutes> apiTask = OtoApiTask.factory(MatchedRoutes.class, callback);
            apiTask.execute(url);
        }
    }

    /**
     * Like loadMatchedRoutes, no request while logged out and a null listener allowed; but on an
     * invalid response or error the errors are shown and the listener gets null, so that the
     * progress it showed ends.
     */
    public void loadMonitoredOffers(int offset, int numRows, final OnMonitoredOffersListener listener) {
        OtoApiTask.OnApiResponseExListener<MonitorOffers> callback = new OtoApiTask.OnApiResponseExListener<MonitorOffers>() {
            @Override
            public void onApiResponse(MonitorOffers result, OtoApiException error) {
                boolean valid = BaseApiResponse.isValid(result, error);
                if(!valid)
                    BaseApiResponse.showErrors(result, error);
                if(listener != null)
                    listener.onLoad(valid ? result.offers : null);
            }
        };

        if(OtoSession.getInstance().isLogged()) {
            MonitorUrl url = MonitorUrl.forMonitoredOffers(offset, numRows);
            OtoApiTask<MonitorOffers> apiTask = OtoApiTask.factory(MonitorOffers.class, callback);
            apiTask.execute(url);
        }
    }
}
