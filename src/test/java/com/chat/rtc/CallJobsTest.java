/*
 * Robolectric tests built on CallTestBase, one for each job of the call module as the user and the
 * peer meet it. Each test drives the manager or the call screen, plays the peer with fromPeer and
 * builds the screen from the intent the manager started. It then checks what reached the IM
 * message manager's sent list, the status text, which button group shows, and the ringing,
 * notification and audio route. Strings such as "rtc.p2p.invoke peer" are the cmd, the receiving
 * uid and the reason, joined by spaces.
 */
package com.chat.rtc;

import static com.chat.rtc.WKRTCManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKCMD;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.manager.MsgManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;

import java.util.Arrays;
import java.util.Collections;

import util.ActivityStack;

/** One test a job of the module, as the user and the peer meet it. */
public class CallJobsTest extends CallTestBase {

    /**
     * True only when the in-call group shows and the accept/refuse group is gone, which is how
     * showCallActions(true) leaves them.
     */
    static boolean inCallButtons(WKAudioCallActivity screen) {
        return screen.findViewById(R.id.wkrtc_call_actions).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.wkrtc_incoming_actions).getVisibility() == View.GONE;
    }

    static void click(WKAudioCallActivity screen, int id) {
        screen.findViewById(id).performClick();
        // The click runs its handler at once; idle(0) then runs any main-looper work that is due
        // now, before the asserts.
        idle(0);
    }

    Notification shownNotification() {
        // Looks up the incoming-call notification by the id 34010 it is posted under; null means
        // no such notification is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(34010);
    }

    /** Places a call to PEER and lets the peer accept, answer and send its candidate; the call screen is connected. */
    WKAudioCallActivity connectedOutgoingCall() {
        // placeCall sends the invoke, and the screen must be opened next, from the intent that
        // startOutgoing started.
        String callId = placeCall();
        WKAudioCallActivity screen = openStartedScreen();
        // The accept makes the caller send its offer; the answer and one peer candidate then bring
        // the call to connected.
        fromPeer(CMD_ACCEPT, param("call_id", callId, "from_uid", PEER));
        fromPeer(CMD_ANSWER, param("call_id", callId, "from_uid", PEER, "sdp", AUDIO_SDP, "sdp_type", "answer"));
        fromPeer(CMD_CANDIDATE, param("call_id", callId, "from_uid", PEER, "candidate", PEER_CANDIDATE));
        return screen;
    }

    @Test
    public void startJoinsTheModuleToTheApp() {
        assertTrue(app instanceof WKRTCApplication);
        // The screen shows the remark on the peer's saved channel as the name, because this invoke
        // carries no from_name.
        WKChannel peerChannel = new WKChannel(PEER, (byte) 1);
        peerChannel.channelRemark = "Peer's remark";
        WKIM.getInstance().getChannelManager().saveChannel(peerChannel);
        // An invoke sent as an IM message decodes into the registered command content and reaches init's listener.
        server.receive(PEER, MsgManager.encode(new WKRTCCommandContent(CMD_INVOKE, param("call_id", "c1"))));
        idle(0);
        assertTrue(manager.isCalling());
        WKAudioCallActivity screen = openStartedScreen();
        // The screen is the newest live activity, so the activity tracking registered at startup
        // sees it.
        assertSame(screen, ActivityStack.getInstance().getTopActivity());
        assertEquals("Peer's remark", ((TextView) screen.findViewById(R.id.wkrtc_peer_name)).getText().toString());
    }

    @Test
    public void placeCallInvokesThePeerAndShowsCalling() {
        // Channel type 1 is a one-to-one chat; type 2 is turned away in CallRulesTest.
        manager.startOutgoing(chatWith(PEER, 1));
        WKAudioCallActivity screen = openStartedScreen();
        assertEquals(Collections.singletonList("rtc.p2p.invoke peer"), sentCommands());
        assertEquals(ME, lastSent(CMD_INVOKE).optString("from_uid"));
        assertFalse(lastSent(CMD_INVOKE).optString("call_id").isEmpty());
        // A caller's screen shows its status and the hang-up buttons while the peer has not yet
        // answered.
        assertEquals("正在呼叫…", status(screen));
        assertTrue(inCallButtons(screen));
    }

    @Test
    public void callerConnectsOnThePeersAcceptAnswerAndCandidate() {
        WKAudioCallActivity screen = connectedOutgoingCall();
        // No offer goes out before the peer's accept, and the caller's own candidate follows the
        // offer.
        assertEquals(Arrays.asList("rtc.p2p.invoke peer", "rtc.p2p.offer peer", "rtc.p2p.candidate peer"), sentCommands());
        assertEquals("offer", lastSent(CMD_OFFER).optString("sdp_type"));
        assertTrue(lastSent(CMD_OFFER).optString("sdp").contains("m=audio"));
        assertTrue(lastSent(CMD_CANDIDATE).optString("candidate").startsWith("candidate:"));
        assertEquals("通话中", status(screen));
        assertTrue(inCallButtons(screen));
    }

    @Test
    public void incomingInvokeRingsOpensTheScreenAndPostsTheNotification() {
        // The default ringtone gets media info so that the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo());
        fromPeer(CMD_INVOKE, param("call_id", "c1", "from_uid", PEER, "from_name", "Peer"));
        // The manager's ring player is read by reflection.
        MediaPlayer ring = ReflectionHelpers.getField(manager, "incomingRingPlayer");
        assertTrue(ring.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Notification notification = shownNotification();
        assertEquals("Peer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.fullScreenIntent);
        WKAudioCallActivity screen = openStartedScreen();
        assertEquals("Peer", ((TextView) screen.findViewById(R.id.wkrtc_peer_name)).getText().toString());
        assertEquals("邀请你语音通话", status(screen));
        // An incoming screen opens on the accept and refuse buttons.
        assertFalse(inCallButtons(screen));
    }

    @Test
    public void answerAcceptsAnswersTheOfferAndConnects() {
        fromPeer(CMD_INVOKE, param("call_id", "c1", "from_uid", PEER));
        WKAudioCallActivity screen = openStartedScreen();
        click(screen, R.id.wkrtc_accept);
        assertEquals("c1", lastSent(CMD_ACCEPT).optString("call_id"));
        assertEquals("正在连接…", status(screen));
        assertTrue(inCallButtons(screen));
        // Accepting stops the vibration and removes the notification before any offer arrives.
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(null, shownNotification());
        // The peer's offer carries no sdp_type, and the reply is typed answer.
        fromPeer(CMD_OFFER, param("call_id", "c1", "from_uid", PEER, "sdp", AUDIO_SDP));
        assertEquals("answer", lastSent(CMD_ANSWER).optString("sdp_type"));
        assertTrue(lastSent(CMD_ANSWER).optString("sdp").contains("m=audio"));
        fromPeer(CMD_CANDIDATE, param("call_id", "c1", "from_uid", PEER, "candidate", PEER_CANDIDATE));
        assertEquals("通话中", status(screen));
    }

    @Test
    public void refuseSendsRefuseThriceAndTheRecord() {
        fromPeer(CMD_INVOKE, param("call_id", "c1", "from_uid", PEER));
        WKAudioCallActivity screen = openStartedScreen();
        click(screen, R.id.wkrtc_refuse);
        // Advancing one second lets the repeated refuses go out: three refuse commands and one
        // call record in all.
        idle(1000);
        assertEquals(Collections.nCopies(3, "rtc.p2p.refuse peer refuse"), sentCommands());
        assertEquals("c1", lastSent(CMD_REFUSE).optString("call_id"));
        assertEquals(Collections.singletonList("语音通话已拒绝"), callRecords());
        assertTrue(screen.isFinishing());
        assertFalse(manager.isCalling());
    }

    @Test
    @Config(instrumentedPackages = "com.chat.rtc")
    public void hangupCancelsWhileCallingAndRecordsTheDurationOnceConnected() {
        manager.startOutgoing(chatWith(PEER, 1));
        click(openStartedScreen(), R.id.wkrtc_hangup);
        assertEquals(Arrays.asList("rtc.p2p.invoke peer", "rtc.p2p.cancel peer cancel"), sentCommands());
        assertEquals(Collections.singletonList("语音通话已取消"), callRecords());
        // Clearing the sent list means the asserts that follow see only the connected call.
        server.sent.clear();

        WKAudioCallActivity screen = connectedOutgoingCall();
        // 65 s of connected time shows in the record as 01:05, which is one minute and five
        // seconds.
        idle(65_000);
        click(screen, R.id.wkrtc_hangup);
        assertEquals("rtc.p2p.hangup peer hangup", sentCommands().get(sentCommands().size() - 1));
        assertEquals(Collections.singletonList("语音通话 01:05"), callRecords());
        assertTrue(screen.isFinishing());
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePeersRefuseCancelOrHangupEndsTheCallWithItsTip() {
        String callId = placeCall();
        WKAudioCallActivity screen = openStartedScreen();
        // The peer's refuse ends an outgoing call that is still calling.
        fromPeer(CMD_REFUSE, param("call_id", callId, "from_uid", PEER, "reason", "refuse"));
        assertTrue(screen.isFinishing());
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast());

        // A new invoke starts a fresh incoming call after the first one has ended.
        fromPeer(CMD_INVOKE, param("call_id", "c2", "from_uid", PEER));
        screen = openStartedScreen();
        fromPeer(CMD_CANCEL, param("call_id", "c2", "from_uid", PEER));
        assertTrue(screen.isFinishing());
        assertEquals("对方已取消", ShadowToast.getTextOfLatestToast());
        // The peer's cancel also removes the incoming-call notification.
        assertEquals(null, shownNotification());

        screen = connectedOutgoingCall();
        // The hangup must carry the call_id of the last invoke sent, which belongs to this call.
        fromPeer(CMD_HANGUP, param("call_id", lastSent(CMD_INVOKE).optString("call_id"), "from_uid", PEER));
        assertTrue(screen.isFinishing());
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isCalling());
        // When the peer ends a call, this side sends no call record.
        assertTrue(callRecords().isEmpty());
    }

    @Test
    public void muteAndSpeakerReachTheTrackAndTheAudioRouteAndAreRestored() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        WKAudioCallActivity screen = connectedOutgoingCall();
        // The local audio track is read by reflection so that mute can be checked on the track
        // itself.
        AudioTrack track = ReflectionHelpers.getField(manager, "localAudioTrack");
        // Connecting switches the audio mode to in-communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        click(screen, R.id.wkrtc_mute);
        click(screen, R.id.wkrtc_speaker);
        assertFalse(track.enabled());
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(screen.findViewById(R.id.wkrtc_mute).isSelected());
        assertTrue(screen.findViewById(R.id.wkrtc_speaker).isSelected());
        click(screen, R.id.wkrtc_mute);
        assertTrue(track.enabled());
        assertFalse(screen.findViewById(R.id.wkrtc_mute).isSelected());

        // Hanging up turns the speaker off, restores the normal audio mode and clears both the
        // mute and speaker flags.
        click(screen, R.id.wkrtc_hangup);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(manager.isMuted() || manager.isSpeakerOn());
    }

    @Test
    public void resumeReopensARingingCallOnly() {
        // Nothing rings yet, so there is nothing to reopen.
        assertFalse(manager.resumePendingIncomingCall());
        fromPeer(CMD_INVOKE, param("call_id", "c1", "from_uid", PEER, "from_name", "Peer"));
        // Drops the screen intent and the notification the invoke produced, so the ones checked
        // next come from the resume alone.
        shadowOf(app).clearNextStartedActivities();
        app.getSystemService(NotificationManager.class).cancelAll();
        assertTrue(manager.resumePendingIncomingCall());
        assertNotNull(shownNotification());
        assertEquals("邀请你语音通话", status(openStartedScreen()));
    }

    @Test
    public void offlineCommandsAreHandledAsLiveOnes() {
        WKCMD invoke = new WKCMD();
        invoke.cmdKey = CMD_INVOKE;
        invoke.paramJsonObject = param("call_id", "c1", "from_uid", PEER);
        // A list entry that is not a WKCMD does not stop the invoke after it from being handled.
        manager.handleOfflineCommands(Arrays.asList("not a command", invoke));
        idle(0);
        assertTrue(manager.isCalling());
        assertEquals("邀请你语音通话", status(openStartedScreen()));
    }
}
