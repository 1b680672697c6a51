/*
 * Payload for conversation-update topics; conversationUpdate holds the changed conversation data
 * in the form ConversationSave defines.
 */
package eu.quatavan.mqtt.api;

import com.google.api.client.util.Key;

import eu.quatavan.model.conversations.api.ConversationSave;

public class MqttConversationUpdatePush extends MqttNotificationPush {
    @Key
    public ConversationSave.ConversationUpdate conversationUpdate;
}
