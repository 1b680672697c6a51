/*
 * One autocomplete prediction from JSON: description, identifiers, matched substrings, terms and
 * type tags, all public @Key fields.
 */
package eu.quatavan.maps.places.data;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class AutoCompletePlace implements Serializable {
	
	private static final long serialVersionUID = 4393930721319082012L;

	/**
	 * Marks a span by its offset and length.
	 */
	public static class MatchedSubstring implements Serializable {
	    private static final long serialVersionUID = -3612094739695749944L;
		
		@Key
		public Integer length;
		@Key
		public Integer offset;
	}

	/**
	 * A piece of text together with its offset.
	 */
	public static class Term implements Serializable {
	    private static final long serialVersionUID = -2041482261646335442L;
    	
		@Key
		public Integer offset;
		@Key
		public String value;
	}

    @Key
    public String description;
	
	@Key
	public String id;
	
	@Key("matched_substrings")
	public List<MatchedSubstring> matchedSubstrings;
	
	@Key("place_id")
	public String placeId;
	
	@Key
	public String reference;
	
	@Key
	public List<Term> terms;
	
	@Key
	public List<String> types;
	
	
    /**
     * Returns the description as is, so anything that renders the object through toString shows
     * it, and null if it was never set.
     */
    @Override
    public String toString() {
    	return description;
    }
	
}
