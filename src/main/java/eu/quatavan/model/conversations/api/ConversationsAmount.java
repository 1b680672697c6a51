/*
 * Response holding one message or conversation count returned by the amount queries.
 */
package eu.quatavan.model.conversations.api;

import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;

public class ConversationsAmount extends BaseApiResponse implements Serializable {

    @Key
    public int amount;

    private static final long serialVersionUID = 1728150925346662753L;

}
