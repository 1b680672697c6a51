/*
 * Holds one user review from the server: sender role, author, rating, text, status, creation time
 * and reservation. CommentResponse wraps the list of them.
 */
package eu.quatavan.rest.model.user;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.reservation.ReservationAddress;

import java.util.List;

public class Comment {

    /**
     * Package-private, yet Gson still fills it from the "id" key by reflection.
     */
    @SerializedName("id") int idComment;
    public Role sender;
    public User userFrom;
    public int rate;
    public String comment;
    public Status status;
    public SqlDateTime dtCreate;
    public ReservationAddress reservation;

    public static class CommentResponse extends BaseApiResponse {

        public List<Comment> comments;

    }
}
