/*
 * Robolectric tests of the rules the call jobs rest on: which incoming commands count for the
 * current call, which calls are turned away, the sixty-second ring limit, candidates that arrive
 * before the answer, and ending a call on an ICE failure.
 */
package com.chat.rtc;

import static com.chat.rtc.WKRTCManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The rules and error paths that the jobs rest on. */
public class CallRulesTest extends CallTestBase {

    @Test
    public void commandsFromOneselfOtherCallsAndOtherPeersAreIgnored() {
        // An invoke whose from_uid is the signed-in user starts no call.
        fromPeer(CMD_INVOKE, param("call_id", "c1", "from_uid", ME));
        assertFalse(manager.isCalling());

        String callId = placeCall();
        // The manager ignores a command with a wrong call_id or from any uid other than the
        // peer's: nothing beyond the invoke is sent and the call stays on.
        fromPeer(CMD_ACCEPT, param("call_id", "other", "from_uid", PEER));
        fromPeer(CMD_ACCEPT, param("call_id", callId, "from_uid", "stranger"));
        fromPeer(CMD_HANGUP, param("call_id", "other", "from_uid", PEER));
        assertEquals(Collections.singletonList("rtc.p2p.invoke peer"), sentCommands());
        assertTrue(manager.isCalling());
        // Without a call_id, a command from the current peer belongs to this call.
        fromPeer(CMD_ACCEPT, param("from_uid", PEER));
        assertEquals("rtc.p2p.offer peer", sentCommands().get(1));
    }

    @Test
    public void candidatesBeforeTheAnswerWaitForIt() {
        String callId = placeCall();
        WKAudioCallActivity screen = openStartedScreen();
        fromPeer(CMD_ACCEPT, param("call_id", callId, "from_uid", PEER));
        fromPeer(CMD_CANDIDATE, param("call_id", callId, "from_uid", PEER, "candidate", PEER_CANDIDATE));
        // A candidate that arrives before the answer does not connect the call, so it stays
        // connecting until the answer comes and then connects.
        assertEquals("正在连接…", status(screen));
        fromPeer(CMD_ANSWER, param("call_id", callId, "from_uid", PEER, "sdp", AUDIO_SDP));
        assertEquals("通话中", status(screen));
    }

    @Test
    public void groupChatsAndSecondCallsAreTurnedAway() {
        // Channel type 2 is refused with a toast and starts no call.
        manager.startOutgoing(chatWith("group1", 2));
        assertEquals("仅支持单聊语音通话", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isCalling());

        placeCall();
        // A second outgoing call while one is on is refused with a toast and sends nothing.
        manager.startOutgoing(chatWith("other", 1));
        assertEquals("正在通话中，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("rtc.p2p.invoke peer"), sentCommands());
    }

    @Test
    public void videoInvokesAndInvokesWhileBusyAreRefused() {
        // An invoke with call_type 1 is refused with reason audio_only and starts no call.
        fromPeer(CMD_INVOKE, param("call_id", "v1", "from_uid", PEER, "call_type", 1));
        assertFalse(manager.isCalling());
        placeCall();
        // An invoke from another user during a call is refused with reason busy, under that
        // invoke's own call_id.
        fromPeer(CMD_INVOKE, param("call_id", "c2", "from_uid", "other"));
        assertEquals(Arrays.asList("rtc.p2p.refuse peer audio_only", "rtc.p2p.invoke peer", "rtc.p2p.refuse other busy"),
                sentCommands());
        assertEquals("c2", lastSent(CMD_REFUSE).optString("call_id"));
    }

    @Test
    public void unansweredCallsTimeOutAfterSixtySecondsOnBothSides() {
        placeCall();
        // At 59 s the call still rings; by 61 s it has ended.
        idle(59_000);
        assertTrue(manager.isCalling());
        idle(2_000);
        assertFalse(manager.isCalling());
        // Entries 1 to 3 follow the invoke: the timeout cancel is sent three times, and the caller
        // writes one call record.
        assertEquals(Collections.nCopies(3, "rtc.p2p.cancel peer timeout"), sentCommands().subList(1, 4));
        assertEquals(Collections.singletonList("对方无应答"), callRecords());
        server.sent.clear();

        fromPeer(CMD_INVOKE, param("call_id", "c2", "from_uid", PEER));
        // An unanswered incoming call ends the same way, with three timeout refuses and no record.
        idle(61_000);
        assertFalse(manager.isCalling());
        assertEquals(Collections.nCopies(3, "rtc.p2p.refuse peer timeout"), sentCommands());
        assertTrue(callRecords().isEmpty());
    }

    @Test
    public void iceFailureHangsUpAndEndsTheCall() {
        String callId = placeCall();
        WKAudioCallActivity screen = openStartedScreen();
        fromPeer(CMD_ACCEPT, param("call_id", callId, "from_uid", PEER));
        fromPeer(CMD_ANSWER, param("call_id", callId, "from_uid", PEER, "sdp", AUDIO_SDP));
        // An unusable candidate ends the call: a hangup with reason ice_failed goes out last, and
        // the screen closes with a toast.
        fromPeer(CMD_CANDIDATE, param("call_id", callId, "from_uid", PEER, "candidate", "not a candidate"));
        assertEquals("rtc.p2p.hangup peer ice_failed", sentCommands().get(sentCommands().size() - 1));
        assertFalse(manager.isCalling());
        assertTrue(screen.isFinishing());
        assertEquals("语音连接失败", ShadowToast.getTextOfLatestToast());
    }
}
