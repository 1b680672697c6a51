/*
 * Static facade over the carnet REST endpoints. A single Retrofit proxy is created when the class
 * is initialised and is shared by all four methods. Each method forwards its arguments and
 * callback to the matching GET endpoint, and the callback receives the typed response.
 */
package eu.quatavan.rest.model.carnet;

import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.route.UpcomingTrip;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.ServiceFactory;

import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Query;

public class CarnetApi {

    public static class GetListResponse extends BaseApiResponse {
        public List<Carnet> carnets;
    }

    public static class GetDetailsResponse extends BaseApiResponse {
        public Carnet.Details details;
    }

    public static class UpcomingResponse extends BaseApiResponse {
        public List<UpcomingTrip> routes;
        public int foundRows;
    }

    public static class DomainsResponse extends BaseApiResponse {
        public Map<String, String> domains;
    }

    private interface CarnetApiInterface {
        @GET("/api/rest/v2/carnet/getList")
        void getList(RestCallback<GetListResponse> cb);

        @GET("/api/rest/v2/carnet/details")
        void details(@Query("idCarnet") int idCarnet, RestCallback<GetDetailsResponse> cb);

        @GET("/api/rest/v2/carnet/upcomingRoutes")
        void upcomingRoutes(@Query("offset") int offset, @Query("limit") int limit, RestCallback<UpcomingResponse> cb);

        @GET("/api/rest/v2/carnet/domains")
        void domains(RestCallback<DomainsResponse> cb);
    }

    /**
     * Built once during class initialisation. An exception thrown by create therefore surfaces as
     * a class initialisation error the first time CarnetApi is used.
     */
    static CarnetApiInterface api = ServiceFactory.create(CarnetApiInterface.class);

    public static void getList(RestCallback<GetListResponse> cb) {
        api.getList(cb);
    }

    public static void details(int idCarnet, RestCallback<GetDetailsResponse> cb) {
        api.details(idCarnet, cb);
    }

    public static void domains(RestCallback<DomainsResponse> cb) {
        api.domains(cb);
    }

    /**
     * offset and limit go out as query parameters unchanged. No range check is done here, so
     * paging is left to the caller and the server.
     */
    public static void upcomingRoutes(int offset, int limit, RestCallback<UpcomingResponse> cb) {
        api.upcomingRoutes(offset, limit, cb);
    }

}
