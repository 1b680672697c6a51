/*
 * Holds a request URL with query entries kept as key=value strings and POST entries kept as
 * name/value pairs, and resolves relative URLs against a fixed base. The getters return the
 * internal lists themselves, so a caller that adds to them changes this object.
 */
package eu.quatavan.sdk.api.oauth;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OauthUrlParams {
  private final String PARAM_SEP = "=";
  private final String BASE_URL = "http://www.rest-service.example/api/rest/v1/";

  private String url;
  private List<String> params;

  private ArrayList<NameValuePair> postParams;

  public OauthUrlParams(String url) {
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      this.url = BASE_URL + url;
    } else {
      this.url = url;
    }
    this.params = new ArrayList<String>();
    this.postParams = new ArrayList<NameValuePair>();
  }

  /**
   * Neither the key nor the value is encoded; they are only joined with the separator.
   */
  public void addParam(String key, String val) {
    this.params.add(key + PARAM_SEP + val);
  }

  public void addPostParam(String key, String val) {
    // Concatenating with an empty string turns a null val into the text null.
    this.postParams.add(new BasicNameValuePair(key, "" + val));
  }

  public String getUrl() {
    return url;
  }

  public List<String> getParams() {
    return params;
  }

  public ArrayList<NameValuePair> getPostParams() {
    return postParams;
  }

  @Override
  public String toString() {
    // Each param gets a leading space and a trailing comma, so a=1 and b=2 render as params: a=1,
    // b=2,]
    Object[] pa = params.toArray(); 
    
    StringBuilder tab = new StringBuilder();
    
    for (int i = 0; i < pa.length; i++) {
      tab.append(" " + (String)pa[i] + ",");
    }
    return "OauthUrlParams [url=" + url + ", params:" + tab.toString() + "]";
  }
}
