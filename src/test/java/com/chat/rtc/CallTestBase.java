package com.chat.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.chat.base.config.SessionManager;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKCMD;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.manager.MsgManager;

import conversation.ConversationParam;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app as it runs: the manifest's Application, the signed-in user "me", and the IM server's side played for the peer "peer". */
@RunWith(RobolectricTestRunner.class)
public abstract class CallTestBase {
    static final String ME = "me";
    static final String PEER = "peer";
    /**
     * Minimal SDP with one audio m-line, enough to be accepted as an offer or an answer.
     */
    static final String AUDIO_SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    /**
     * A loopback host candidate in the "candidate:" attribute form.
     */
    static final String PEER_CANDIDATE = "candidate:2 1 udp 2122260223 127.0.0.1 9 typ host";

    final WKRTCManager manager = WKRTCManager.getInstance();
    final MsgManager server = WKIM.getInstance().getMsgManager();
    Application app;
    private final List<ActivityController<WKAudioCallActivity>> screens = new ArrayList<>();

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screen's permission request does not prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // ME becomes the from_uid of every command the manager sends.
        SessionManager.getInstance().setUserInfo(new SessionManager.UserInfo(ME, "Me"));
    }

    /** The manager and the IM stand-in are process singletons: end the call and let the next Application start them anew. */
    @After
    public void endCallAndReset() {
        // Hang up first so the next test starts idle, then tear down every screen that was opened.
        manager.hangupCall();
        for (ActivityController<WKAudioCallActivity> screen : screens) screen.pause().stop().destroy();
        server.sent.clear();
        // Lets the next Application's init run again on the same singleton.
        ReflectionHelpers.setField(manager, "initialized", false);
    }

    static void idle(long millis) {
        // Runs the main-looper tasks that fall due within millis on the paused clock. With 0, only
        // tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The call screen built from the intent that the manager started last. */
    WKAudioCallActivity openStartedScreen() {
        // Takes the next started intent and removes it. A second call reads the intent after it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<WKAudioCallActivity> screen = Robolectric.buildActivity(WKAudioCallActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Places a call to PEER as the chat screen does; gives the call_id that the invoke carries. */
    String placeCall() {
        manager.startOutgoing(chatWith(PEER, 1));
        return lastSent(WKRTCManager.CMD_INVOKE).optString("call_id");
    }

    static String status(WKAudioCallActivity screen) {
        return ((TextView) screen.findViewById(R.id.wkrtc_status)).getText().toString();
    }

    static ConversationParam chatWith(String channelId, int channelType) {
        ConversationParam param = new ConversationParam();
        // A lambda works here because ConversationContext has one method.
        param.conversationContext = () -> new WKChannel(channelId, (byte) channelType);
        return param;
    }

    static JSONObject param(Object... keyValues) {
        JSONObject param = new JSONObject();
        try {
            // Arguments come in pairs, key then value. An odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keyValues.length; i += 2) param.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            // Fail the test rather than build a partial param.
            throw new IllegalStateException(e);
        }
        return param;
    }

    /** The peer's command as the IM server delivers it, then the main looper's work. */
    static void fromPeer(String cmd, JSONObject param) {
        WKCMD wkcmd = new WKCMD();
        wkcmd.cmdKey = cmd;
        wkcmd.paramJsonObject = param;
        // Delivered through the CMD manager, the same path a live command takes.
        WKIM.getInstance().getCMDManager().receive(wkcmd);
        idle(0);
    }

    /** The commands sent so far, in order: "cmd to_uid reason" each. */
    List<String> sentCommands() {
        List<String> commands = new ArrayList<>();
        for (MsgManager.Sent sent : server.sent) {
            // Skips sends that are not commands, such as call records.
            if (!sent.content.has("cmd")) continue;
            JSONObject p = sent.content.optJSONObject("param");
            // trim drops the trailing space when there is no reason, e.g. "rtc.p2p.invoke peer".
            commands.add((sent.content.optString("cmd") + " " + sent.channel.channelID + " " + p.optString("reason")).trim());
        }
        return commands;
    }

    /** The param of the last command sent as cmd. */
    JSONObject lastSent(String cmd) {
        JSONObject last = null;
        for (MsgManager.Sent sent : server.sent) {
            // Later matches overwrite earlier ones, so the last one wins. Null when none was sent.
            if (cmd.equals(sent.content.optString("cmd"))) last = sent.content.optJSONObject("param");
        }
        return last;
    }

    /** The call-record texts sent so far. */
    List<String> callRecords() {
        List<String> texts = new ArrayList<>();
        for (MsgManager.Sent sent : server.sent) {
            // Type 1 sends are the call-record texts.
            if (sent.content.optInt("type") == 1) texts.add(sent.content.optString("content"));
        }
        return texts;
    }
}
