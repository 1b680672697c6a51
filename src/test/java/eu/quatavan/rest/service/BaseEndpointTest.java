/*
 * Checks how BaseEndpoint builds request addresses from an API URL plus an optional carnet
 * reference, which is appended as a path segment. It also checks how getBaseUrl resolves image
 * paths against the API host.
 */
package eu.quatavan.rest.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API address the REST calls go to, and the image addresses the screens load. */
@RunWith(RobolectricTestRunner.class)
public class BaseEndpointTest {

    @Test
    public void carnetReferenceIsThePathOfTheApiUrl() {
        BaseEndpoint endpoint = new BaseEndpoint();
        // Without setApiUrl, a new endpoint points at the local replacement server.
        assertEquals("http://127.0.0.1:18080", endpoint.getUrl());

        endpoint.setApiUrl("https://api.example.com");
        endpoint.setCarnetReference("acme");
        // The reference becomes one path segment after the API URL and is also the endpoint's
        // name.
        assertEquals("https://api.example.com/acme", endpoint.getUrl());
        assertEquals("acme", endpoint.getName());

        // logging out of the carnet
        endpoint.setCarnetReference(null);
        assertEquals("https://api.example.com", endpoint.getUrl());
        assertEquals("default", endpoint.getName());
        // An empty reference acts like null and adds no trailing slash.
        endpoint.setCarnetReference("");
        assertEquals("https://api.example.com", endpoint.getUrl());
    }

    @Test
    public void imageUrlsAreResolvedAgainstTheApiHost() {
        BaseEndpoint endpoint = new BaseEndpoint();
        endpoint.setApiUrl("https://api.example.com");
        endpoint.setCarnetReference("acme");

        // An absolute URL comes back unchanged, query included.
        assertEquals("https://cdn.example.com/logo.png?v=2",
                endpoint.getBaseUrl("https://cdn.example.com/logo.png?v=2"));
        // Relative paths, with or without a leading slash, resolve against the API host without
        // the carnet segment.
        assertEquals("https://api.example.com/media/carnet/1/logo.png", endpoint.getBaseUrl("/media/carnet/1/logo.png"));
        assertEquals("https://api.example.com/media/carnet/1/logo.png", endpoint.getBaseUrl("media/carnet/1/logo.png"));
    }
}
