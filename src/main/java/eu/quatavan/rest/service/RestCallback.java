/*
 * Adapts Retrofit failures into RestError. The subclass's failure runs first so it can call
 * stopPropagation, and only errors still propagating afterwards are reported. An HTTP 406 starts
 * out not propagating.
 */
package eu.quatavan.rest.service;

import eu.quatavan.rest.model.BaseApiResponse;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class RestCallback<T extends BaseApiResponse> implements Callback<T> {
    @Override
    public void failure(RetrofitError error) {
        RestError restError = new RestError(error);
        failure(restError, error);
        if(restError.mPropagate) {
            restError.report();
        }
    }

    public abstract void failure(RestError error, RetrofitError rawError);
}
