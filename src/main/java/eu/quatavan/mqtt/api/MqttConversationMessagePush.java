/*
 * Handles a new conversation message by posting a notification through MqttNotificationPush.
 * Tapping it opens ConversationActivity above its parent back stack and asks the fragment to
 * refresh and show the conversation in conversationUpdate, which must be present.
 */
package eu.quatavan.mqtt.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import eu.quatavan.ConversationActivity;
import eu.quatavan.model.conversation.ConversationFragment;
import eu.quatavan.rest.model.conversation.ConversationUpdate;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/notification/conversation/new-message")
public class MqttConversationMessagePush extends MqttNotificationPush {

    public ConversationUpdate conversationUpdate;

    @Override
    protected PendingIntent constructNotificationIntent(Context context) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(ConversationFragment.KEY_FORCE_REFRESH, true);
        intent.putExtra(ConversationFragment.KEY_CONVERSATION_ID, this.conversationUpdate.id);
        return wrapWithStack(context, ConversationActivity.class, intent);
    }

}
