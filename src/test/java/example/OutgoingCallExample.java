/*
 * Walks through an outgoing call from the app's side. It prints the screen's status before and
 * after the peer "bob" accepts, answers and sends a candidate, then hangs up and prints every
 * message that was sent.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.chat.base.config.SessionManager;
import com.chat.rtc.R;
import com.chat.rtc.WKAudioCallActivity;
import com.chat.rtc.WKRTCManager;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKCMD;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.manager.MsgManager;

import conversation.ConversationParam;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start: the app's part of an outgoing call, with the IM stand-in's server side playing the peer "bob".
 * Robolectric has already created the manifest's Application, which started the module.
 * Run: mvn test -Dtest=OutgoingCallExample
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallExample {
    @Test
    public void call() throws Exception {
        // The invoke's from_uid is taken from the signed-in user, so the user is set before the
        // call.
        SessionManager.getInstance().setUserInfo(new SessionManager.UserInfo("alice", "Alice"));
        ConversationParam chat = new ConversationParam();
        // Channel type 1 marks a one-to-one chat, the only kind of chat that a call is placed
        // from.
        chat.conversationContext = () -> new WKChannel("bob", (byte) 1);
        WKRTCManager.getInstance().startOutgoing(chat);
        // The manager starts the call screen's intent, which Robolectric records instead of
        // launching, so the screen is built from that intent here.
        WKAudioCallActivity screen = Robolectric.buildActivity(WKAudioCallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TextView status = screen.findViewById(R.id.wkrtc_status);
        System.out.println("call screen: " + status.getText());

        MsgManager server = WKIM.getInstance().getMsgManager();
        // The first message sent is the invoke; its call_id goes into every reply so that the
        // manager matches the replies to this call.
        String callId = server.sent.get(0).content.getJSONObject("param").getString("call_id");
        fromBob(WKRTCManager.CMD_ACCEPT, new JSONObject().put("call_id", callId));
        fromBob(WKRTCManager.CMD_ANSWER, new JSONObject().put("call_id", callId)
                .put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
        fromBob(WKRTCManager.CMD_CANDIDATE, new JSONObject().put("call_id", callId)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        System.out.println("call screen: " + status.getText());

        screen.findViewById(R.id.wkrtc_hangup).performClick();
        // Advances the main looper by one second so that work the hangup posted runs before the
        // sent list is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (MsgManager.Sent sent : server.sent) {
            System.out.println("sent to " + sent.channel.channelID + ": " + sent.content);
        }
    }

    private static void fromBob(String cmd, JSONObject param) throws Exception {
        WKCMD wkcmd = new WKCMD();
        wkcmd.cmdKey = cmd;
        // Each reply names bob as its sender, since commands from any uid other than the current
        // peer's are ignored.
        wkcmd.paramJsonObject = param.put("from_uid", "bob");
        WKIM.getInstance().getCMDManager().receive(wkcmd);
        // Runs the main-looper tasks that are due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
