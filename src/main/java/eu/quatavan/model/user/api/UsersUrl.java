/*
 * Builds request URLs for the users API module; forDetails adds the user id and a value
 * OtoSecurity derives from that id as parameters.
 */
package eu.quatavan.model.user.api;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.util.OtoSecurity;

public class UsersUrl extends OtoApiUrl {

    public final static String MODULE = "users";

    public UsersUrl(final String method) {
        super(MODULE);
        setMethod(method);
    }

    public static UsersUrl forDetails(int idUser) {
        UsersUrl url = new UsersUrl("getDetails");
        url.put("id", idUser);
        url.put("hash", OtoSecurity.Hash.LINK.getHash(idUser));

        return url;
    }
}
