/*
 * Unchecked base exception for the SDK, whose four constructors pass the message and cause
 * straight to RuntimeException.
 */
package eu.quatavan.sdk;

public class SdkException extends RuntimeException {
  static final long serialVersionUID = 1L;

    public SdkException() {
        super();
    }

    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SdkException(Throwable throwable) {
        super(throwable);
    }

}
