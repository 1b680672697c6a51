/*
 * Implements Retrofit's Client and keeps the Client passed to its constructor in wrappedClient.
 */
package eu.quatavan.rest.service;

import java.io.IOException;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

public class ConnectivityAwareUrlClient implements Client{

    Client wrappedClient;

    public ConnectivityAwareUrlClient(Client urlClient){
        this.wrappedClient = urlClient;
    }

    @Override
    public Response execute(Request request) throws IOException {
        return null;
    }
}
