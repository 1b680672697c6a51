package eu.quatavan.model.session;

public class OtoSessionException extends RuntimeException {

    static final long serialVersionUID = 1L;

    /**
     *  Constructor for OtoSessionException.
     */
    public OtoSessionException() {
        super();
    }

    /**
     *  Constructor for OtoSessionException.
     * 
     * @param message   exception message
     */
    public OtoSessionException(String message) {
        super(message);
    }

    /**
     *  Constructor for OtoSessionException.
     * 
     * @param message   exception message
     * @param cause     exception cause
     */
    public OtoSessionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     *  Constructor for OtoSessionException.
     * 
     * @param cause     exception cause
     */
    public OtoSessionException(Throwable cause) {
        super(cause);
    }
}
