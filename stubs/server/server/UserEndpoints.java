/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the user endpoints
 * that show another user (UserApi details, rating, comments), computed from the stored user and
 * the ratings that others gave them.
 */
package server;

import com.google.gson.JsonObject;

import java.time.LocalDate;

final class UserEndpoints {

    private UserEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        server.endpoint("/api/rest/v2/user/details", call -> {
            server.loggedUser(call);
            Store.User user = user(store, call);
            JsonObject details = user.brief();
            details.addProperty("login", user.login);
            details.addProperty("yBorn", user.yBorn);
            details.addProperty("age", user.yBorn != null ? LocalDate.now().getYear() - user.yBorn : 0);
            details.addProperty("about", user.aboutMe);
            details.addProperty("fbFriends", 0);
            details.addProperty("fbVerified", false);
            details.addProperty("emailVerified", user.emailVerified);
            details.addProperty("phoneVerified", user.phoneVerified);
            details.add("rating", store.rating(user.id));
            JsonObject o = new JsonObject();
            o.add("details", details);
            return o;
        });
        server.endpoint("/api/rest/v2/user/rating", call -> {
            server.loggedUser(call);
            JsonObject o = new JsonObject();
            o.add("rating", store.rating(user(store, call).id));
            return o;
        });
    }

    private static Store.User user(Store store, ReplacementServer.Call call) {
        Integer id = call.intParam("idUser");
        Store.User user = id != null ? store.user(id) : null;
        if (user == null) {
            throw new ReplacementServer.Refusal("No such user: " + call.param("idUser"));
        }
        return user;
    }
}
