/*
 * Keeps an in-memory cache of carnets keyed by id, and of carnet details keyed by trip id, filled
 * from the REST API. The single enum instance starts a list request as soon as it is first used.
 * When the list has not yet loaded successfully, getCarnet and getAll wait for it through an
 * internal load listener. getDetails fetches and caches each trip's details on demand. A failed
 * request only shows the error, so listeners are not called in that case.
 */
package eu.quatavan.model.carnet;

import android.util.Log;
import android.util.SparseArray;

import eu.quatavan.lib.collection.IterableSparseArray;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.carnet.CarnetApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public enum CarnetManager {
    INSTANCE;

    private SparseArray<Carnet> mList = new SparseArray<>();
    private SparseArray<Carnet.Details> mDetails = new SparseArray<>();

    /**
     * Set only after a successful list response; until then, each getCarnet or getAll call starts
     * its own list request.
     */
    private boolean mLoaded = false;

    private CarnetManager() {
        load(null);
    }

    private void load(final OnLoadListener listener) {
        Log.d("CarnetManager", "load: listener=" + listener);
        CarnetApi.getList(new RestCallback<CarnetApi.GetListResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                error.show();
            }

            @Override
            public void success(CarnetApi.GetListResponse response, Response r) {
                // Entries are keyed by idCarnet, so a carnet repeated in the response replaces the
                // earlier one.
                for (Carnet carnet : response.carnets)
                    mList.put(carnet.idCarnet, carnet);

                mLoaded = true;

                if (listener != null)
                    listener.onLoad();
            }
        });
    }

    public void getCarnet(int id, final OnResponseListener listener) {
        // Replies with null when the id is not among the loaded carnets; with a null listener, the
        // call does nothing beyond any load it triggers.
        OnLoadListener l = () -> {
            if (listener != null)
                if (mList.get(id) != null)
                    listener.onResponse(mList.get(id));
                else
                    listener.onResponse(null);
        };

        if (!mLoaded)
            load(l);
        else
            l.onLoad();
    }

    /**
     * Reads the cache only, returning null when the list has not loaded yet or the id is unknown.
     */
    public Carnet getCarnet(int id) {
        return mList.get(id);
    }

    public void getAll(final OnResponseListListener listener) {
        OnLoadListener l = () -> {
            if (listener != null) {
                List<Carnet> carnetList = IterableSparseArray.asList(mList);
                Collections.sort(carnetList, new Carnet.CarnetComparator());
                listener.onResponse(carnetList);
            }
        };

        if (!mLoaded)
            load(l);
        else
            l.onLoad();
    }

    public void getDetails(int idTrip,
                           final OnResponseDetailsListener listener) {
        // A cached hit calls the listener synchronously before returning, while a miss answers
        // later from the network callback.
        if (mDetails.get(idTrip) != null) {
            if (listener != null)
                listener.onResponse(mDetails.get(idTrip));

            return;
        }

        CarnetApi.details(idTrip, new RestCallback<CarnetApi.GetDetailsResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                error.show();
            }

            @Override
            public void success(CarnetApi.GetDetailsResponse response, Response r) {
                mDetails.put(idTrip, response.details);

                if (listener != null)
                    listener.onResponse(mDetails.get(idTrip));
            }
        });
    }

    public interface OnResponseListener {

        void onResponse(Carnet response);
    }

    public interface OnResponseListListener {

        void onResponse(List<Carnet> response);
    }

    public interface OnResponseDetailsListener {

        void onResponse(Carnet.Details response);
    }

    private interface OnLoadListener {

        void onLoad();
    }
}
