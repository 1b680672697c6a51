/*
 * Signs API request URLs in the OAuth 1.0 HMAC-SHA1 style, using a consumer key, secret and token
 * kept in static fields that the lazily created single instance shares. setUrl adds the protocol
 * parameters to the URL and collects every query parameter, plus the body parameters for POST, as
 * key=value text. It then sorts and joins them, prefixes the request method, and stores the keyed
 * hash as oauth_signature. The key and secret must be set before setUrl runs, because it validates
 * them first.
 */
package eu.quatavan.sdk.api.oauth;

import eu.quatavan.sdk.api.url.OtoApiUrl;
import eu.quatavan.sdk.util.Utility;
import eu.quatavan.util.Validate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuth
{
  public final static boolean logEnabled = false;

  public static final String TAG = OAuth.class.getCanonicalName();

  /**
   * These are static, so every request shares them; setUrl checks key and secret with
   * notNullOrEmpty but checks the token only with notNull.
   */
  public static String CONSUMER_KEY = "";
  public static String CONSUMER_SECRET = "";
  public static String TOKEN = "";
  
  
  public static OAuth mInstance = null;

  private static final SecureRandom NONCE_RANDOM = new SecureRandom();

  /**
   * Turns 16 random bytes into 32 lowercase hex characters; masking with 0xff stops negative bytes
   * from being sign-extended, so byte -1 becomes 255 and prints as ff.
   */
  private static String generateNonce()
  {
    byte[] bytes = new byte[16];
    NONCE_RANDOM.nextBytes(bytes);
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /**
   * Creates the instance on the first call and returns that same instance on every later call.
   */
  public static OAuth getInstance()
  {
    if (mInstance == null) {
      mInstance = new OAuth();
    }

    return mInstance;
  }

  public void setConsumerKey(String key) {
    CONSUMER_KEY = key;
  }
  
  public void setConsumerSecret(String secret) {
    CONSUMER_SECRET = secret;
  }
  
  /**
   * Sets the url parameters common to all oauth requests
   * 
   * @param url
   * @throws UnsupportedEncodingException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   */
  public void setUrl(OtoApiUrl url) throws UnsupportedEncodingException, InvalidKeyException,
      NoSuchAlgorithmException
  {

    Validate.notNullOrEmpty(CONSUMER_KEY, "CONSUMER_KEY");
    Validate.notNullOrEmpty(CONSUMER_SECRET, "CONSUMER_SECRET");
    Validate.notNull(TOKEN, "TOKEN");

    // The parameter string is constructed from all the parameters except
    // the oauth_signature parameter itself.
    url.set("oauth_consumer_key", CONSUMER_KEY);
    // Each call sets a fresh nonce, and the timestamp is whole seconds obtained by dividing
    // milliseconds by 1000, so 12345 ms gives 12.
    url.set("oauth_nonce", generateNonce());
    url.set("oauth_signature_method", "HMAC-SHA1");
    url.set("oauth_timestamp", String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000));
    url.set("oauth_version", "1.0");

    // Each query entry, including the oauth_ entries just set, becomes one unencoded key=value
    // string; for POST the body entries are appended to the same list.
    List<String> params = new ArrayList<String>();
    String pa;
    for (Map.Entry<String, Object> entry : url.entrySet()) {
      pa = entry.getKey() + "=" + entry.getValue();
      params.add(pa);
    }
    
    if(url.isPost()) {
      for (Map.Entry<String, Object> entry : url.getPost().entrySet()) {
        pa = entry.getKey() + "=" + entry.getValue();
        params.add(pa);
      }
    }
    
    // Whole key=value strings are sorted, which orders them by key first, so b=1 and a=2 join as
    // a=2&b=1.
    Collections.sort(params);
    String p = Utility.implode("&", params.toArray());

    // The method string is constructed by upper char the request type (GET, POST, etc..)
    // followed by the encoded parameter string
    String m = url.getMethod() + "&" + URLEncoder.encode(p, "UTF-8");
    // problem with RFC 3986 -> + instead %20
    m = m.replace("+", "%20");
    p = p.replace(" ", "%20");

    // The signing key is the secret and the token joined by &, so secret s with an empty token
    // gives s&.
    String signature = sha1(m, CONSUMER_SECRET + "&" + TOKEN);
    url.set("oauth_signature", signature);
  }

  /**
   * Calculated hashed text
   * 
   * @param text
   * @return hashed string
   * @throws UnsupportedEncodingException
   * @throws java.security.NoSuchAlgorithmException
   * @throws java.security.InvalidKeyException
   */

  public String sha1(String text, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
      InvalidKeyException
  {
    Mac mac = Mac.getInstance("HmacSHA1");
    SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "HmacSHA1");
    mac.init(sks);

    // The digest bytes come from HMACSHA1.getHmacSHA1 with the same text and key, and they are
    // Base64-encoded so they can be used as a parameter value.
    byte[] digest = HMACSHA1.getHmacSHA1(text, key);
    
    return new BASE64Encoder().encode(digest);
  }
}
