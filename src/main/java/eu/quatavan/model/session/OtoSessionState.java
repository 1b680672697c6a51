/*
 * Defines the lifecycle states of a session, each tagged with a private category (created, opened
 * or closed). Callers ask for the phase through isOpened and isClosed instead of listing
 * constants, so a new state only needs the right category to be answered correctly. isLogged
 * narrows the opened phase to the two logged-in states.
 */
package eu.quatavan.model.session;

public enum OtoSessionState {

    // Created
    CREATED(Category.CREATED_CATEGORY),
    OPENING(Category.CREATED_CATEGORY),
    OPENING_BOOTED(Category.CREATED_CATEGORY),
    OPENING_LOGGING(Category.CREATED_CATEGORY),
    OPENING_LOGGING_FB(Category.CREATED_CATEGORY),

    // Opened
    OPENED(Category.OPENED_CATEGORY),
    OPENED_LOGGED(Category.OPENED_CATEGORY),
    OPENED_LOGGED_FB(Category.OPENED_CATEGORY),
    OPENED_LOGIN_FAILED(Category.OPENED_CATEGORY),

    // Closed
    CLOSED_ERROR(Category.CLOSED_CATEGORY),
    CLOSED(Category.CLOSED_CATEGORY),
    ;

    private enum Category {
        CREATED_CATEGORY,
        OPENED_CATEGORY,
        CLOSED_CATEGORY,
    }

    private final Category category;

    OtoSessionState(Category category) {
        this.category = category;
    }

    public boolean isOpened() {
        return category == Category.OPENED_CATEGORY;
    }

    public boolean isClosed() {
        return category == Category.CLOSED_CATEGORY;
    }

    /**
     * OPENED_LOGIN_FAILED and plain OPENED are opened but not logged, so both give false here.
     */
    public boolean isLogged() {
        return isOpened() && (equals(OPENED_LOGGED) || equals(OPENED_LOGGED_FB));
    }

}
