/*
 * Pairs an FCM token with a user id as one string: toString joins them with a delimiter, so id 42
 * and token "abc" give "42___abc", and fromString splits that back.
 */
package eu.quatavan.lib.fcm;

import java.io.Serializable;
import java.util.Objects;

/**
 * FCM Token combined with idUser.
 */
public class FcmAuthenticatedToken implements Serializable {
  private static final String DELIMITER = "___";
  private final String mToken;
  private final int mIdUser;

  FcmAuthenticatedToken(int idUser, String token) {
    mToken = token;
    mIdUser = idUser;
  }

  @Override
  public String toString() {
    return mIdUser + DELIMITER + mToken;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FcmAuthenticatedToken)) {
      return false;
    }
    FcmAuthenticatedToken oToken = (FcmAuthenticatedToken) o;
    return mIdUser == oToken.mIdUser && mToken.equals(oToken.mToken);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mToken, mIdUser);
  }

  public static FcmAuthenticatedToken fromString(String fcmTokenAuthenticated) {
    // Split drops trailing empty parts, so "42___" yields one element, and parts[1] then throws,
    // which is rethrown as RuntimeException.
    String[] parts = fcmTokenAuthenticated.split(DELIMITER);
    try {
      return new FcmAuthenticatedToken(Integer.parseInt(parts[0]), parts[1]);
    } catch (NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
      throw new RuntimeException(e);
    }
  }

}
