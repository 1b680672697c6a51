/*
 * Gson target listing the user's routes by id and caption.
 */
package eu.quatavan.rest.model.user;

import eu.quatavan.rest.model.BaseApiResponse;

import java.util.List;

public class UserRoutesResponse extends BaseApiResponse {

    public List<UserRoute> routes;

    public static class UserRoute {

        /**
         * Shows a route as its caption, which is null when the server sends none.
         */
        @Override
        public String toString() {
            return caption;
        }

        public Integer idRoute;
        public String caption;
    }

}
