/*
 * Response of the markAsRead call, carrying the single integer result the server returns.
 */
package eu.quatavan.model.conversations.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;

public class MarkAsRead extends BaseApiResponse implements Serializable {

    @Key
    public int result;

    private static final long serialVersionUID = 3602584828121612697L;

}
