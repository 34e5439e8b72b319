/*
 * Carries the chat context that an outgoing call is started from.
 */
package conversation;

public class ConversationParam {
    public ConversationContext conversationContext;
}
