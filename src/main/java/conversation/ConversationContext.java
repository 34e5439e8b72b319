package conversation;

import com.xinbida.wukongim.entity.WKChannel;

/** The chat screen that a call starts from; the app's chat screen implements it. */
public interface ConversationContext {
    /**
     * The channel a call is placed to. Its type decides whether a call is allowed.
     */
    WKChannel getChannel();
}
