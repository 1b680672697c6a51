/*
 * Lists the session states, each in one of three categories that isOpened and isClosed test.
 */
package eu.quatavan.sdk.model;

public enum SdkSessionState {
	CREATED(Category.CREATED_CATEGORY), 
	OPENING(Category.CREATED_CATEGORY), 
	OPENING_BOOTED(Category.CREATED_CATEGORY),
	OPENING_LOGGING(Category.CREATED_CATEGORY),
	OPENED(Category.OPENED_CATEGORY),
	OPENED_LOGGED(Category.OPENED_CATEGORY),
	CLOSED_ERROR(Category.CLOSED_CATEGORY),
	CLOSED(Category.CLOSED_CATEGORY);

	private enum Category {
		CREATED_CATEGORY, OPENED_CATEGORY, CLOSED_CATEGORY
	}

	private final Category category;

	SdkSessionState(Category category) {
		this.category = category;
	}

	public boolean isOpened() {
		return category == Category.OPENED_CATEGORY;
	}

	public boolean isClosed() {
		return category == Category.CLOSED_CATEGORY;
	}
	
	/**
	 * True for OPENED_LOGGED alone; the isOpened check always holds for it.
	 */
	public boolean isLogged() {
		return isOpened() && this.equals(OPENED_LOGGED);
	}

}
