/*
 * Extends User with the profile data from the details endpoint: age, about text, verification
 * flags, friend count, rating, and the visit and creation times with their text forms.
 */
package eu.quatavan.rest.model.user;

import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.common.Rating;
import eu.quatavan.rest.model.common.User;

public class UserDetails extends User {

    public int age;
    public String about;
    public int fbFriends;
    public boolean fbVerified;
    public boolean emailVerified;
    public boolean phoneVerified;
    SqlDateTime lastVisited;
    SqlDateTime created;
    String createdDiffTxt;
    String lastVisitedDiffTxt;
    public Rating rating;

}
