/*
 * Top-level autocomplete JSON: a prediction list plus a status, with a helper that copies the
 * predictions into an ArrayList.
 */
package eu.quatavan.maps.places.data;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AutoCompletePlacesList implements Serializable {

	private static final long serialVersionUID = 2814204822971439764L;

	@Key
	public List<AutoCompletePlace> predictions;
	
    @Key
    public String status;
    
    /**
     * Copies each prediction into a new ArrayList sized to match, in list order; throws
     * NullPointerException if predictions was never set.
     */
    public ArrayList<AutoCompletePlace> toArrayList() {
    	ArrayList<AutoCompletePlace> items = new ArrayList<AutoCompletePlace>(this.predictions.size());
    	for (AutoCompletePlace prediction : this.predictions) {
    		items.add(prediction);
    	}
    	
    	return items;
    }
}
