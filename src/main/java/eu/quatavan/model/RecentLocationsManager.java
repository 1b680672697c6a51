/*
 * Keeps a persisted, per-user list of recently used place descriptions; the manager is itself that
 * list, and entries with the same description are merged. A lazily created singleton loads the
 * list from a JSON file when it is created and again on every login and logout, then adds the
 * user's home address and carnet office addresses. Each add outside a load either bumps an
 * existing entry's hit count or appends a new entry, and then rewrites the file. getTopPlaces
 * sorts by hits, place type and last hit and returns the best entries.
 */
package eu.quatavan.model;

import android.content.Context;
import android.util.Log;

import com.facebook.internal.Validate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.quatavan.base.IocApplication;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.google.maps.places.AutoCompletePlace;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.util.LocalPersistence;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Extends ArrayList so callers read places directly from the manager; add is overridden to merge
 * duplicates and persist.
 */
public class RecentLocationsManager extends ArrayList<RecentLocationsManager.RecentPlace>
        implements OtoSession.LoginCallback {

    private final static String TAG = RecentLocationsManager.class.getName();
    private static final long serialVersionUID = 4638826093953383803L;
    private static RecentLocationsManager mInstance;
    /**
     * True only while load runs, so the adds made there neither count hits nor write the file.
     */
    private boolean mLoading = false;

    /**
     * Registers for session callbacks before the first load, so later logins and logouts reload
     * the matching user's file.
     */
    private RecentLocationsManager() {
        super();
        OtoSession.getInstance().addCallback(this);
        load();
    }

    /**
     * Lazily creates the single instance on the first call; the constructor already performs a
     * full load.
     */
    public static RecentLocationsManager getInstance() {
        if (mInstance == null) {
            mInstance = new RecentLocationsManager();
        }
        return mInstance;
    }

    /**
     * Clears the list, reads the current user's file, then adds the home address and each carnet
     * office address. An address that is already in the list is not duplicated and may only have
     * its type raised.
     */
    public void load() {
        Log.d(TAG, "load");
        clear();
        mLoading = true;
        loadFromLocalPersistence();

        // always add current home and carnet address
        OtoPreferences.User user = OtoSession.getInstance().getUser();
        // The home entry is added only when both the address object and its full text exist.
        if (user.homeAddress != null
                && user.homeAddress.full != null)
        this.add(new RecentPlace(user.homeAddress.full, RecentPlace.PlaceType.HOME));
		// Office addresses are typed OFFICE for an OFFICE carnet and UNIVERSITY for any other
		// carnet type.
		if (user.isLoggedInCarnet()) {
			RecentPlace.PlaceType type = user.carnetContext.type == Carnet.Type.OFFICE
                    ? RecentPlace.PlaceType.OFFICE : RecentPlace.PlaceType.UNIVERSITY;
			for (Carnet.Office office : user.carnetContext.offices)
				this.add(new RecentPlace(office.address.getAddress(), type));
		}
        mLoading = false;
    }

    /**
     * Rejects a null place or a null description. A new description is appended and saved,
     * returning true. A known description returns false; its type is upgraded if the new type has
     * a higher ordinal (AUTOCOMPLETE < OFFICE < UNIVERSITY < HOME, so re-adding "X" as HOME turns
     * an AUTOCOMPLETE "X" into HOME). Outside a load it also increments hitCount, stamps lastHit
     * and saves.
     */
    @Override
    public boolean add(RecentPlace place) {
        if (place == null
                || place.description == null)
            return false;

        // indexOf uses RecentPlace.equals, which matches on description only.
        int pos = indexOf(place);
		if (pos == -1) {
		  	// add new item

			// NOTE: returns true, because ArrayList would return true,
			// if it fails, exceptions are thrown anyway
            super.add(place);
			if (!mLoading) {
                saveInLocalPersistence();
            }
			return true;
		} else {
            // take over type
			if (place.type.ordinal() > get(pos).type.ordinal()) {
				get(pos).type = place.type;
			}

			if (!mLoading) {
                // update hit count and last hit
                get(pos).hitCount++;
                get(pos).lastHit = new Date();

				saveInLocalPersistence();
			}

			return false;
		}
	}

    /**
     * Sorts the manager itself in place with RecentPlaceComparator and returns a subList view, not
     * a copy, of at most limit items. Structural changes to the manager after the call make that
     * view unusable.
     */
    public List<RecentPlace> getTopPlaces(int limit) {
        Collections.sort(this, new RecentPlaceComparator());
        return subList(0, Math.min(size(), limit));
    }
	
	/**
	 * Reads the stored JSON string for the current user and appends the parsed places. Returns
	 * false, adding nothing, if reading, parsing or adding throws; a missing file gives a null
	 * list, which addAll rejects.
	 */
	private boolean loadFromLocalPersistence() {
		Context context = IocApplication.getAppContext();

        Log.d(TAG, "loadFromLocalPersistence: file=" + getFilename());
		String data = (String) LocalPersistence.readObjectFromFile(context, getFilename());
		try {
            Type type = new TypeToken<ArrayList<RecentPlace>>(){}.getType();
            List<RecentPlace> places = (new Gson()).fromJson(data, type);
            addAll(places);
            return true;
		}
		catch (Exception e) {
		}

		return false;
	}

	private void saveInLocalPersistence() {
		Context context = IocApplication.getAppContext();

        Log.d(TAG, "saveInLocalPersistence: file=" + getFilename());
        // Serializes the whole current list to JSON and passes it to LocalPersistence under the
        // current user's file name.
        String data = (new Gson()).toJson(this);
		LocalPersistence.writeObjectToFile(context, data, getFilename());
	}

	/**
	 * Builds "recents_v4.dat" when logged out, or "recents_v4_<idUser>.dat" when logged in; for
	 * example, user 42 gives "recents_v4_42.dat".
	 */
	private String getFilename() {
		OtoSession session = OtoSession.getInstance();
		String filename = "recents_v4";
		if (session.isLogged()) {
			// user specific
			filename += "_" + session.getUser().idUser;
		}
		filename += ".dat";
		return filename;		
	}

	/**
	 * The file name depends on the logged-in user, so a login or logout swaps the list for that
	 * user's stored places.
	 */
	@Override
	public void onLogin(OtoSession session) {
		load();
	}

	@Override
	public void onLogout(OtoSession session) {
		load();
	}

	/**
	 * Flush leaves the list as it is.
	 */
	@Override
	public void onFlush(OtoSession session) {
		// unused
	}



    /**
     * One remembered place, identified only by its description text.
     */
    public static class RecentPlace implements Serializable {
        private static final long serialVersionUID = -4128636247674327287L;

        public String description;
        public List<AutoCompletePlace.MatchedSubstring> matchedSubstrings;
        /**
         * Raised by one for each repeat add of the same description outside a load.
         */
        public int hitCount = 0;
        /**
         * The enum order below is the ranking used for type upgrades and sorting, so reordering it
         * changes both.
         */
        public PlaceType type = PlaceType.AUTOCOMPLETE;
        /**
         * Set when the place is created and refreshed on each repeat add outside a load; it is the
         * comparator's last tie-breaker.
         */
        public Date lastHit = new Date();

        public enum PlaceType {
            AUTOCOMPLETE, OFFICE, UNIVERSITY, HOME
        }

        public RecentPlace(String location) {
            this(location, PlaceType.AUTOCOMPLETE,
                    null);
        }

        public RecentPlace(String location, PlaceType type) {
            this(location, type,
                    null);
        }

        /**
         * Validate throws for a null or empty location and for a null type, so every place
         * constructed here has a non-empty description.
         */
        public RecentPlace(String location, PlaceType type, List<AutoCompletePlace.MatchedSubstring> substrings) {
            Validate.notNullOrEmpty(location, "address");
            Validate.notNull(type, "type");
            this.description = location;
            this.type = type;
            this.matchedSubstrings = substrings;
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Two places are equal when their descriptions match, regardless of type, hit count or
         * last hit; this is what add relies on to merge duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RecentPlace)) {
                return false;
            }

            RecentPlace p = (RecentPlace) o;

            return (this.toString().equals(p.toString()));
        }
    }

    /**
     * Sorts with the best places first.
     */
    public static class RecentPlaceComparator implements Comparator<RecentPlace> {
        /**
         * Orders first by hitCount descending: 3 hits before 1. Then by type ordinal descending:
         * with equal hits, HOME comes before AUTOCOMPLETE. Then by lastHit ascending, the oldest
         * first.
         */
        @Override
        public int compare(RecentPlace a, RecentPlace b) {
            // if hit count is different
            if (a.hitCount != b.hitCount) {
                // the higher count, the better the item
                return (a.hitCount >= b.hitCount) ? -1 : 1;
            }

            // if types are different
            if (a.type.ordinal() != b.type.ordinal()) {
                // the higher the type, the better
                return (a.type.ordinal() >= b.type.ordinal()) ? -1 : 1;
            }

            // then by last hit, oldest first
            return a.lastHit.compareTo(b.lastHit);
        }
    }
}
