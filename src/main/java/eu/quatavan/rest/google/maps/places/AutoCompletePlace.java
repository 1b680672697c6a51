package eu.quatavan.rest.google.maps.places;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One autocomplete prediction. Fields without SerializedName are matched by their Java name, so
 * renaming them breaks parsing.
 */
public class AutoCompletePlace {

    /**
     * contains the human-readable name for the returned result. For establishment results, this is usually the business name.
     */
    public String description;

    /**
     * contains a unique stable identifier denoting this place. This identifier may not be used to retrieve information about this place, but is guaranteed to be valid across sessions. It can be used to consolidate data about this place, and to verify the identity of a place across separate searches. As the id is the older identifier, it is guaranteed to be in all results.
     */
    public String id;

    /**
     * an array containing details about which substrings in description match the search terms of the user's input. While the input terms are usually contained entirely within description, this is not guaranteed to be the case and input terms may appear more than once substrings within description; this field gives substring offsets and lengths for all substrings matched against the user's input. Clients may wish to style each substring matched in the description to indicate which characters of the result a particular user query matched and which were inferred.
     */
    @SerializedName("matched_substrings")
    public List<MatchedSubstring> matchedSubstrings;

    /**
     * contains a textual identifier that uniquely identifies a place. To retrieve information about the place, pass this identifier in the placeId field of a Places API request.
     */
    @SerializedName("place_id")
    public String placeId;

    /**
     * contains a stable token that you can use to confirm the identity of this result in later searches.
     */
    public String reference;

    /**
     * contains an array of terms identifying each section of the returned description (a section of the description is generally terminated with a comma). Each entry in the array has a value field, containing the term text, and an offset field that defines the start position of the term in the description, measured in Unicode characters. A term may have no offset.
     */
    public List<Term> terms;

    /**
     * contains an array of strings denoting all the localized types of the location.
     */
    public List<String> types;

    /**
     * Widgets that render items through toString show the description. It returns null if the
     * reply had none.
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Offsets count Unicode characters, while Java String indices count UTF-16 units. They only
     * line up with substring() when no surrogate pair comes before the match. Boxed fields, so
     * check for null before unboxing.
     */
    public static class MatchedSubstring {

        /**
         * the length of the matched substring in the prediction result, measured in Unicode characters.
         */
        public Integer length;

        /**
         * the character offset in the prediction result's description of the matched substring from the start of the string.
         */
        public Integer offset;
    }

    /**
     * offset may be null, as the field note above allows, so unboxing it without a check throws
     * NullPointerException.
     */
    public static class Term {

        /**
         * the character offset from the beginning of the description.
         */
        public Integer offset;

        /**
         * the value of the term.
         */
        public String value;
    }
}
