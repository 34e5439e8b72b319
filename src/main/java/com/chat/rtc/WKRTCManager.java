/*
 * Runs one-to-one audio calls. Signaling commands travel as non-persisted messages through the
 * WKIM client, and a single WebRTC peer connection carries the audio. The state field moves from
 * IDLE to OUTGOING (caller) or RINGING (callee), then to CONNECTING and CONNECTED, and endLocal
 * returns it to IDLE while resetting every per-call field. Commands from the command listener, the
 * new-message listener and handleOfflineCommands are all posted to the main-looper handler before
 * handleCommand dispatches them. The caller sends invoke, waits for accept, then creates the
 * offer; the callee answers it, and both sides exchange ICE candidates, queuing remote ones until
 * a remote description is set.
 */
package com.chat.rtc;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.chat.base.config.SessionManager;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKCMD;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.entity.WKSendOptions;
import com.xinbida.wukongim.msgmodel.WKTextContent;

import conversation.ConversationParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import util.ToastHelper;
import util.ActivityStack;

public class WKRTCManager {
    private static final String TAG = "WKRTC";
    /**
     * Every command key shares the "rtc.p2p" prefix, and both incoming listeners filter on that
     * prefix before dispatching.
     */
    public static final String CMD_INVOKE = "rtc.p2p.invoke";
    public static final String CMD_ACCEPT = "rtc.p2p.accept";
    public static final String CMD_REFUSE = "rtc.p2p.refuse";
    public static final String CMD_CANCEL = "rtc.p2p.cancel";
    public static final String CMD_HANGUP = "rtc.p2p.hangup";
    public static final String CMD_OFFER = "rtc.p2p.offer";
    public static final String CMD_ANSWER = "rtc.p2p.answer";
    public static final String CMD_CANDIDATE = "rtc.p2p.candidate";

    /**
     * 60 * 1000 = 60000 ms. One ring timeout is shared by the unanswered outgoing call and the
     * unanswered incoming call.
     */
    private static final long RING_TIMEOUT_MS = 60 * 1000L;
    /**
     * Delay before a second attempt to show the call screen while ringing, used whether or not the
     * first launch succeeded.
     */
    private static final long INCOMING_ACTIVITY_RETRY_MS = 700L;
    private static final int NOTIFICATION_ID = 34010;

    /**
     * Any value other than STATE_IDLE counts as busy in isCalling, so a second invoke or a second
     * startOutgoing is refused while a call is in any phase.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_OUTGOING = 1;
    private static final int STATE_RINGING = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CONNECTED = 4;

    /**
     * Eagerly created singleton; all call state lives in this one instance.
     */
    private static final WKRTCManager INSTANCE = new WKRTCManager();

    /**
     * Only one listener is held at a time, and setCallListener replays the current phase to it
     * immediately.
     */
    public interface CallListener {
        void onCallStatus(String status);

        void onCallConnected();

        void onCallEnded(String tip);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Remote ICE candidates that arrive before a peer connection exists or before its remote
     * description is applied; drainRemoteCandidates adds them later, and new calls,
     * setupPeerConnection and endLocal clear the list.
     */
    private final List<IceCandidate> pendingRemoteCandidates = new ArrayList<>();

    private Context appContext;
    private boolean initialized;
    /**
     * The factory and audio device module are built once and endLocal never resets this flag, so
     * every later call reuses them.
     */
    private boolean factoryInitialized;
    private CallListener callListener;

    private PeerConnectionFactory factory;
    private AudioDeviceModule audioDeviceModule;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private AudioManager audioManager;
    private MediaPlayer incomingRingPlayer;
    private Vibrator incomingVibrator;

    private int state = STATE_IDLE;
    /**
     * True only on the side that sent invoke; handleAccept requires it, so an accept can only move
     * a caller forward.
     */
    private boolean caller;
    private boolean muted;
    private boolean speakerOn;
    /**
     * Decides whether handleCandidate adds a candidate directly or queues it; set only after
     * setRemoteDescription succeeds.
     */
    private boolean remoteDescriptionSet;
    /**
     * Snapshot of the system audio mode and speaker state taken by configureAudioRoute and put
     * back by restoreAudioRoute.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeakerOn;

    private String callId;
    private String peerUid;
    private String peerName;
    /**
     * Zero means the call never reached CONNECTED; buildConnectedCallRecord uses it for the
     * duration text.
     */
    private long connectedAtMs;
    /**
     * Limits each call to one text record message; reset both when a call starts and in endLocal.
     */
    private boolean callRecordSent;

    /**
     * Fires RING_TIMEOUT_MS after scheduleOutgoingTimeout; the state check turns it into a no-op
     * if the call was accepted or ended first. It cancels the invite with reason "timeout", sends
     * the no-answer record, then tears down locally.
     */
    private final Runnable outgoingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_OUTGOING) return;
            sendEndCommand(CMD_CANCEL, withReason(baseParam(), "timeout"));
            sendCallRecord("对方无应答");
            endLocal("对方无应答", false);
        }
    };

    /**
     * Unanswered incoming call: after RING_TIMEOUT_MS it refuses with reason "timeout" and ends
     * locally, and unlike refuseCall it sends no record message.
     */
    private final Runnable incomingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_RINGING) return;
            sendEndCommand(CMD_REFUSE, withReason(baseParam(), "timeout"));
            endLocal(appContext.getString(R.string.wkrtc_ended), false);
        }
    };

    public static WKRTCManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized and guarded by initialized, so repeated calls register the listeners only once;
     * a null context leaves it uninitialized. The application context is kept so no Activity is
     * retained.
     */
    public synchronized void init(Context context) {
        if (initialized || context == null) return;
        initialized = true;
        appContext = context.getApplicationContext();
        android.util.Log.d(TAG, "init rtc manager");
        WKIM.getInstance().getCMDManager().addCmdListener("wkrtc_p2p", wkcmd -> {
            if (wkcmd == null || TextUtils.isEmpty(wkcmd.cmdKey) || !wkcmd.cmdKey.startsWith("rtc.p2p"))
                return;
            android.util.Log.d(TAG, "receive cmd=" + wkcmd.cmdKey + " param=" + wkcmd.paramJsonObject);
            // Posting to the main looper serializes command handling with the timeout runnables,
            // which run on the same handler.
            mainHandler.post(() -> handleCommand(wkcmd));
        });
        // Commands can also arrive as ordinary messages whose content is a WKRTCCommandContent;
        // each one found in the batch is dispatched separately.
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("wkrtc_p2p_msg", msgs -> {
            if (msgs == null || msgs.isEmpty()) return;
            for (WKMsg msg : msgs) {
                WKRTCCommandContent rtcContent = parseRTCCommandContent(msg);
                if (rtcContent == null) continue;
                // normalizeRTCParam overwrites from_uid with the actual message sender, so the
                // self-echo check and isCurrentCall work on the real sender.
                JSONObject param = normalizeRTCParam(msg, rtcContent.param);
                android.util.Log.d(TAG, "receive msg cmd=" + rtcContent.cmd + " param=" + param);
                mainHandler.post(() -> handleCommand(rtcContent.cmd, param));
            }
        });
    }

    /**
     * Accepts an untyped object: anything that is not a List is ignored, as is any element that is
     * not a WKCMD. Each command is posted separately, in list order.
     */
    public void handleOfflineCommands(Object data) {
        if (!(data instanceof List)) return;
        for (Object item : (List<?>) data) {
            if (!(item instanceof WKCMD)) continue;
            WKCMD wkcmd = (WKCMD) item;
            mainHandler.post(() -> handleCommand(wkcmd));
        }
    }

    /**
     * Replays the current phase so a screen attached mid-call shows the right status; in IDLE
     * nothing is reported. Passing null simply detaches.
     */
    public void setCallListener(CallListener listener) {
        callListener = listener;
        if (listener == null) return;
        if (state == STATE_OUTGOING) {
            listener.onCallStatus(appContext.getString(R.string.wkrtc_calling));
        } else if (state == STATE_RINGING) {
            listener.onCallStatus(appContext.getString(R.string.wkrtc_incoming));
        } else if (state == STATE_CONNECTING) {
            listener.onCallStatus(appContext.getString(R.string.wkrtc_connecting));
        } else if (state == STATE_CONNECTED) {
            listener.onCallConnected();
        }
    }

    /**
     * Clears only when the same instance is passed, so a closing screen cannot detach a newer one
     * that already registered.
     */
    public void clearCallListener(CallListener listener) {
        if (callListener == listener) {
            callListener = null;
        }
    }

    public boolean isCalling() {
        return state != STATE_IDLE;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    /**
     * Falls back to the peer uid when no display name was resolved.
     */
    String getPeerName() {
        return TextUtils.isEmpty(peerName) ? peerUid : peerName;
    }

    /**
     * Only acts while ringing. If the existing player is still playing it returns. If isPlaying
     * throws, the stale player is released. stopIncomingAlert then drops any old player and
     * vibrator before new ones are made.
     */
    public void startIncomingAlert() {
        if (appContext == null || state != STATE_RINGING) return;
        try {
            if (incomingRingPlayer != null && incomingRingPlayer.isPlaying()) return;
        } catch (Exception ignored) {
            releaseIncomingRingPlayer();
        }
        stopIncomingAlert();
        try {
            incomingRingPlayer = new MediaPlayer();
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            incomingRingPlayer.setAudioAttributes(attributes);
            incomingRingPlayer.setDataSource(appContext, getIncomingCallSoundUri());
            incomingRingPlayer.setLooping(true);
            // prepare is synchronous. A failure anywhere in player setup releases the player, and
            // vibration is still attempted independently afterwards.
            incomingRingPlayer.prepare();
            incomingRingPlayer.start();
        } catch (Exception e) {
            android.util.Log.w(TAG, "start incoming alert sound failed", e);
            releaseIncomingRingPlayer();
        }
        try {
            incomingVibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (incomingVibrator != null) {
                // Waveform of 0 ms delay, 550 ms on, 350 ms off and 550 ms on; repeat index 0
                // loops the whole pattern until cancel is called.
                long[] pattern = new long[]{0L, 550L, 350L, 550L};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    incomingVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    incomingVibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "start incoming alert vibration failed", e);
        }
    }

    /**
     * Does nothing when no player or vibrator is held, so teardown paths call it unconditionally.
     */
    public void stopIncomingAlert() {
        releaseIncomingRingPlayer();
        if (incomingVibrator != null) {
            try {
                incomingVibrator.cancel();
            } catch (Exception ignored) {
            }
            incomingVibrator = null;
        }
    }

    /**
     * Needs init to have run (appContext set) and a conversation context. A busy toast is shown
     * when any call is in progress, and only channel type 1 with a non-empty id is accepted.
     */
    public void startOutgoing(ConversationParam conversationParam) {
        if (appContext == null || conversationParam == null || conversationParam.conversationContext == null) return;
        if (isCalling()) {
            ToastHelper.getInstance().showToast(appContext.getString(R.string.wkrtc_busy));
            return;
        }
        WKChannel channel = conversationParam.conversationContext.getChannel();
        if (channel == null || channel.channelType != 1 || TextUtils.isEmpty(channel.channelID)) {
            ToastHelper.getInstance().showToast(appContext.getString(R.string.wkrtc_only_audio));
            return;
        }
        // Clears any leftover incoming timer or ringing before this instance switches to the
        // caller role.
        clearIncomingTimeout();
        stopIncomingAlert();
        caller = true;
        state = STATE_OUTGOING;
        // A fresh random call id is echoed in every command, and the peer uses it to match replies
        // to this call.
        callId = UUID.randomUUID().toString();
        peerUid = channel.channelID;
        peerName = getChannelDisplayName(channel);
        connectedAtMs = 0L;
        callRecordSent = false;
        muted = false;
        speakerOn = false;
        remoteDescriptionSet = false;
        pendingRemoteCandidates.clear();
        // The call screen opens and the timeout is armed before invoke is sent, so an invoke that
        // is never answered still ends after 60 s.
        openCallActivity(false);
        notifyStatus(appContext.getString(R.string.wkrtc_calling));
        android.util.Log.d(TAG, "start outgoing to=" + peerUid + " callId=" + callId);
        scheduleOutgoingTimeout();
        sendCommand(CMD_INVOKE, baseParam());
    }

    /**
     * Only valid while ringing. The record is sent before endLocal because endLocal clears
     * peerUid, which sendCallRecord needs.
     */
    public void refuseCall() {
        if (state != STATE_RINGING) return;
        sendEndCommand(CMD_REFUSE, withReason(baseParam(), "refuse"));
        sendCallRecord("语音通话已拒绝");
        endLocal(appContext.getString(R.string.wkrtc_ended), false);
    }

    /**
     * Creates no peer connection here: the callee only sends accept and waits for the caller's
     * offer, which handleOffer turns into a connection.
     */
    public void acceptCall() {
        if (state != STATE_RINGING) return;
        clearIncomingTimeout();
        stopIncomingAlert();
        cancelIncomingNotification();
        state = STATE_CONNECTING;
        notifyStatus(appContext.getString(R.string.wkrtc_connecting));
        sendCommand(CMD_ACCEPT, baseParam());
    }

    /**
     * From OUTGOING it sends cancel with the cancelled record. From RINGING, CONNECTING or
     * CONNECTED it sends hangup with a record that carries the duration when the call connected.
     */
    public void hangupCall() {
        if (state == STATE_IDLE) return;
        if (state == STATE_OUTGOING) {
            sendEndCommand(CMD_CANCEL, withReason(baseParam(), "cancel"));
            sendCallRecord("语音通话已取消");
        } else {
            sendEndCommand(CMD_HANGUP, withReason(baseParam(), "hangup"));
            sendCallRecord(buildConnectedCallRecord());
        }
        endLocal(appContext.getString(R.string.wkrtc_ended), false);
    }

    /**
     * The flag outlives the track: setupPeerConnection enables a new track as !muted, so muting
     * before the connection exists still applies.
     */
    public boolean toggleMute() {
        muted = !muted;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!muted);
        }
        return muted;
    }

    /**
     * Before configureAudioRoute runs, audioManager is null and only the flag changes;
     * configureAudioRoute applies the flag when the route is set up.
     */
    public boolean toggleSpeaker() {
        speakerOn = !speakerOn;
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speakerOn);
        }
        return speakerOn;
    }

    /**
     * Reopens the screen and notification for a call that is still ringing. It restarts neither
     * the alert nor the timeout, and returns whether startActivity succeeded.
     */
    public boolean resumePendingIncomingCall() {
        if (state != STATE_RINGING || TextUtils.isEmpty(callId) || TextUtils.isEmpty(peerUid))
            return false;
        boolean launched = openCallActivity(true);
        showIncomingCallNotification();
        android.util.Log.d(TAG, "resume pending incoming call launched=" + launched + " peer=" + peerUid);
        return launched;
    }

    /**
     * Drops commands without a key or parameters before the shared dispatcher sees them.
     */
    private void handleCommand(WKCMD wkcmd) {
        if (wkcmd == null || wkcmd.paramJsonObject == null || TextUtils.isEmpty(wkcmd.cmdKey))
            return;
        handleCommand(wkcmd.cmdKey, wkcmd.paramJsonObject);
    }

    /**
     * Drops commands whose from_uid is the local user, so the client's own sends are never handled
     * as remote events. Unknown keys fall through to default and are ignored.
     */
    private void handleCommand(String cmd, JSONObject param) {
        if (param == null || TextUtils.isEmpty(cmd)) return;
        String fromUid = param.optString("from_uid");
        if (!TextUtils.isEmpty(fromUid) && fromUid.equals(SessionManager.getInstance().getUid()))
            return;
        switch (cmd) {
            case CMD_INVOKE:
                handleInvoke(param);
                break;
            case CMD_ACCEPT:
                handleAccept(param);
                break;
            case CMD_REFUSE:
                // Refuse, cancel and hangup share handleRemoteEnd and differ only in the tip shown
                // to the listener.
                handleRemoteEnd(param, appContext.getString(R.string.wkrtc_refused));
                break;
            case CMD_CANCEL:
                handleRemoteEnd(param, appContext.getString(R.string.wkrtc_cancelled));
                break;
            case CMD_HANGUP:
                handleRemoteEnd(param, appContext.getString(R.string.wkrtc_ended));
                break;
            case CMD_OFFER:
                handleOffer(param);
                break;
            case CMD_ANSWER:
                handleAnswer(param);
                break;
            case CMD_CANDIDATE:
                handleCandidate(param);
                break;
            default:
                break;
        }
    }

    /**
     * A non-zero call_type is refused with reason "audio_only", and a busy line is refused with
     * "busy". Both replies come from copyParamForPeer, so they echo the caller's call_id without
     * touching the current call's fields.
     */
    private void handleInvoke(JSONObject param) {
        int callType = param.optInt("call_type", 0);
        if (callType != 0) {
            String from = param.optString("from_uid");
            if (!TextUtils.isEmpty(from)) {
                sendCommandTo(from, CMD_REFUSE, withReason(copyParamForPeer(param, from), "audio_only"));
            }
            return;
        }
        String from = param.optString("from_uid");
        if (TextUtils.isEmpty(from)) return;
        android.util.Log.d(TAG, "incoming invoke from=" + from + " callId=" + param.optString("call_id"));
        if (isCalling()) {
            sendCommandTo(from, CMD_REFUSE, withReason(copyParamForPeer(param, from), "busy"));
            return;
        }
        // From here the invoke is accepted as the current call, and all per-call fields are reset
        // for it.
        caller = false;
        state = STATE_RINGING;
        callId = param.optString("call_id");
        peerUid = from;
        peerName = resolvePeerName(from, param.optString("from_name"));
        connectedAtMs = 0L;
        callRecordSent = false;
        muted = false;
        speakerOn = false;
        remoteDescriptionSet = false;
        pendingRemoteCandidates.clear();
        // Alert, screen, notification, timeout and retry start together, so at least one of the
        // sound, screen or notification is likely to reach the user.
        startIncomingAlert();
        boolean launched = openCallActivity(true);
        showIncomingCallNotification();
        scheduleIncomingTimeout();
        scheduleIncomingActivityRetry(launched);
        notifyStatus(appContext.getString(R.string.wkrtc_incoming));
    }

    /**
     * The retry fires after 700 ms and reopens the screen only if the call is still ringing and no
     * listener has attached; an attached listener is taken to mean the screen is showing.
     */
    private void scheduleIncomingActivityRetry(boolean launched) {
        if (!launched) {
            android.util.Log.w(TAG, "first incoming call activity launch failed, retry scheduled");
        }
        mainHandler.postDelayed(() -> {
            if (state != STATE_RINGING || callListener != null || TextUtils.isEmpty(callId)) return;
            openCallActivity(true);
        }, INCOMING_ACTIVITY_RETRY_MS);
    }

    /**
     * Acts only for the caller of the current call while still OUTGOING, so a late or duplicate
     * accept is ignored. The caller becomes the offering side.
     */
    private void handleAccept(JSONObject param) {
        if (!isCurrentCall(param) || !caller || state != STATE_OUTGOING) return;
        clearOutgoingTimeout();
        state = STATE_CONNECTING;
        notifyStatus(appContext.getString(R.string.wkrtc_connecting));
        setupPeerConnection(true);
        createOffer();
    }

    /**
     * On the callee the peer connection is created lazily by the first offer, and a later offer
     * reuses the existing one. The setRemoteDescription callback arrives off the main thread, so
     * its work is posted back.
     */
    private void handleOffer(JSONObject param) {
        if (!isCurrentCall(param)) return;
        String sdp = param.optString("sdp");
        if (TextUtils.isEmpty(sdp)) return;
        if (peerConnection == null) {
            setupPeerConnection(false);
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                mainHandler.post(() -> {
                    // Candidates are drained before the answer is created, and from here on new
                    // candidates are added directly.
                    remoteDescriptionSet = true;
                    drainRemoteCandidates();
                    createAnswer();
                });
            }
        }, offer);
    }

    /**
     * Caller side only: with no peer connection the answer is ignored. Success unblocks the queued
     * candidates.
     */
    private void handleAnswer(JSONObject param) {
        if (!isCurrentCall(param) || peerConnection == null) return;
        String sdp = param.optString("sdp");
        if (TextUtils.isEmpty(sdp)) return;
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetSuccess() {
                mainHandler.post(() -> {
                    remoteDescriptionSet = true;
                    drainRemoteCandidates();
                });
            }
        }, answer);
    }

    /**
     * sdp_m_line_index defaults to 0 when absent. A candidate is queued while no connection exists
     * or no remote description is set, because WebRTC rejects candidates added before a remote
     * description.
     */
    private void handleCandidate(JSONObject param) {
        if (!isCurrentCall(param)) return;
        String candidateSdp = param.optString("candidate");
        String sdpMid = param.optString("sdp_mid");
        int sdpMLineIndex = param.optInt("sdp_m_line_index", 0);
        if (TextUtils.isEmpty(candidateSdp)) return;
        IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, candidateSdp);
        if (peerConnection == null || !remoteDescriptionSet) {
            pendingRemoteCandidates.add(candidate);
        } else {
            peerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Ending because of the peer sends nothing back and writes no record; it only tears down with
     * the given tip.
     */
    private void handleRemoteEnd(JSONObject param, String tip) {
        if (!isCurrentCall(param)) return;
        endLocal(tip, true);
    }

    /**
     * Any previous connection is closed and the candidate queue cleared before a new connection is
     * built. ICE servers come from WKRTCConfig, and unified-plan SDP is used.
     */
    private void setupPeerConnection(boolean offerSide) {
        ensureFactory();
        closePeerConnection();
        remoteDescriptionSet = false;
        pendingRemoteCandidates.clear();

        List<PeerConnection.IceServer> iceServers = WKRTCConfig.getIceServers(appContext);
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = factory.createPeerConnection(rtcConfiguration, new PeerObserver());
        // When the factory cannot create a connection, the call ends locally with a failure text.
        if (peerConnection == null) {
            endLocal("语音通话初始化失败", false);
            return;
        }

        // The audio source uses empty constraints, and the track is enabled according to muted
        // before it is attached under a fixed stream id.
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("acme_audio_track", audioSource);
        localAudioTrack.setEnabled(!muted);
        peerConnection.addTrack(localAudioTrack, Collections.singletonList("acme_audio"));
        configureAudioRoute();
        state = STATE_CONNECTING;
        notifyStatus(appContext.getString(R.string.wkrtc_connecting));
    }

    /**
     * Runs on the caller only. After creation, the rest is posted to the main thread and the
     * connection is checked again, since the call may have ended in between. The offer is sent
     * only after the local description is set.
     */
    private void createOffer() {
        if (peerConnection == null) return;
        MediaConstraints constraints = audioOnlyConstraints();
        peerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                mainHandler.post(() -> {
                    if (peerConnection == null) return;
                    peerConnection.setLocalDescription(new SimpleSdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            sendSdp(CMD_OFFER, sessionDescription);
                        }
                    }, sessionDescription);
                });
            }
        }, constraints);
    }

    /**
     * Mirrors createOffer on the callee: create the answer, set it locally, then send it as
     * CMD_ANSWER.
     */
    private void createAnswer() {
        if (peerConnection == null) return;
        MediaConstraints constraints = audioOnlyConstraints();
        peerConnection.createAnswer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                mainHandler.post(() -> {
                    if (peerConnection == null) return;
                    peerConnection.setLocalDescription(new SimpleSdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            sendSdp(CMD_ANSWER, sessionDescription);
                        }
                    }, sessionDescription);
                });
            }
        }, constraints);
    }

    /**
     * Asks to receive audio and explicitly not video, matching the audio_only flag sent in every
     * command.
     */
    private MediaConstraints audioOnlyConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        return constraints;
    }

    /**
     * Iterates a copy, then clears. After draining, remoteDescriptionSet keeps later candidates
     * from being queued.
     */
    private void drainRemoteCandidates() {
        if (peerConnection == null || pendingRemoteCandidates.isEmpty()) return;
        for (IceCandidate candidate : new ArrayList<>(pendingRemoteCandidates)) {
            peerConnection.addIceCandidate(candidate);
        }
        pendingRemoteCandidates.clear();
    }

    /**
     * PeerConnectionFactory.initialize and the factory build run once per process. The Java audio
     * device module enables hardware echo cancellation and noise suppression.
     */
    private void ensureFactory() {
        if (factoryInitialized) return;
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                .createInitializationOptions());
        audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();
        factoryInitialized = true;
    }

    /**
     * The prior mode and speaker state are captured before switching to MODE_IN_COMMUNICATION, so
     * restoreAudioRoute can put them back; the microphone is unmuted and the speaker follows the
     * speakerOn flag.
     */
    private void configureAudioRoute() {
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        previousAudioMode = audioManager.getMode();
        previousSpeakerOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    /**
     * Setting audioManager to null makes a second restore a no-op and makes toggleSpeaker only
     * flip the flag until the next setup.
     */
    private void restoreAudioRoute() {
        if (audioManager == null) return;
        audioManager.setSpeakerphoneOn(previousSpeakerOn);
        audioManager.setMode(previousAudioMode);
        audioManager = null;
    }

    /**
     * The track and source are disposed before the connection is closed and disposed, and each
     * field is set to null so a repeat call does nothing.
     */
    private void closePeerConnection() {
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    private void notifyStatus(String status) {
        if (callListener != null) {
            callListener.onCallStatus(status);
        }
    }

    /**
     * Runs once per call because the CONNECTED check returns early. It stamps the connect time
     * used for the duration record and stops every ringing artifact, whichever side this is.
     */
    private void notifyConnected() {
        if (state == STATE_CONNECTED) return;
        if (connectedAtMs <= 0) {
            connectedAtMs = System.currentTimeMillis();
        }
        state = STATE_CONNECTED;
        clearIncomingTimeout();
        stopIncomingAlert();
        cancelIncomingNotification();
        if (callListener != null) {
            callListener.onCallConnected();
        }
    }

    /**
     * Teardown order: timers, alert, notification, media, audio route, then state. The listener is
     * told while callId and peer are still set, so it can read getPeerName; those fields are
     * cleared only after it returns.
     */
    private void endLocal(String tip, boolean remoteEnd) {
        clearOutgoingTimeout();
        clearIncomingTimeout();
        stopIncomingAlert();
        cancelIncomingNotification();
        closePeerConnection();
        restoreAudioRoute();
        state = STATE_IDLE;
        caller = false;
        muted = false;
        speakerOn = false;
        connectedAtMs = 0L;
        remoteDescriptionSet = false;
        pendingRemoteCandidates.clear();
        if (callListener != null) {
            callListener.onCallEnded(tip);
        }
        callId = null;
        peerUid = null;
        peerName = null;
        callRecordSent = false;
    }

    /**
     * Clearing first ensures at most one pending outgoing timeout.
     */
    private void scheduleOutgoingTimeout() {
        clearOutgoingTimeout();
        mainHandler.postDelayed(outgoingTimeoutRunnable, RING_TIMEOUT_MS);
    }

    private void clearOutgoingTimeout() {
        mainHandler.removeCallbacks(outgoingTimeoutRunnable);
    }

    /**
     * Clearing first ensures at most one pending incoming timeout.
     */
    private void scheduleIncomingTimeout() {
        clearIncomingTimeout();
        mainHandler.postDelayed(incomingTimeoutRunnable, RING_TIMEOUT_MS);
    }

    private void clearIncomingTimeout() {
        mainHandler.removeCallbacks(incomingTimeoutRunnable);
    }

    /**
     * Each local candidate goes out as its own command, under the same keys handleCandidate reads.
     */
    private void sendCandidate(IceCandidate candidate) {
        JSONObject param = baseParam();
        try {
            param.put("sdp_mid", candidate.sdpMid);
            param.put("sdp_m_line_index", candidate.sdpMLineIndex);
            param.put("candidate", candidate.sdp);
        } catch (JSONException ignored) {
        }
        sendCommand(CMD_CANDIDATE, param);
    }

    /**
     * The receiving handlers read only "sdp"; the offer or answer type comes from the command key,
     * and sdp_type travels alongside it.
     */
    private void sendSdp(String cmd, SessionDescription sessionDescription) {
        JSONObject param = baseParam();
        try {
            param.put("sdp", sessionDescription.description);
            param.put("sdp_type", sessionDescription.type.canonicalForm());
        } catch (JSONException ignored) {
        }
        sendCommand(cmd, param);
    }

    /**
     * Describes the current call from this side: call_id, audio-only type, the local user as
     * sender, and the peer uid as both recipient and channel id with channel type 1.
     */
    private JSONObject baseParam() {
        JSONObject param = new JSONObject();
        try {
            param.put("call_id", callId);
            param.put("call_type", 0);
            param.put("audio_only", 1);
            param.put("from_uid", SessionManager.getInstance().getUid());
            param.put("from_name", getSelfName());
            param.put("to_uid", peerUid);
            param.put("channel_id", peerUid);
            param.put("channel_type", 1);
        } catch (JSONException ignored) {
        }
        return param;
    }

    /**
     * Mutates and returns the same object, so it can wrap baseParam inline.
     */
    private JSONObject withReason(JSONObject param, String reason) {
        try {
            param.put("reason", reason);
        } catch (JSONException ignored) {
        }
        return param;
    }

    /**
     * Builds a reply about a call that is not the current one: the incoming call_id is echoed,
     * while callId and peerUid are left unused.
     */
    private JSONObject copyParamForPeer(JSONObject source, String targetUid) {
        JSONObject param = new JSONObject();
        try {
            param.put("call_id", source.optString("call_id"));
            param.put("call_type", 0);
            param.put("audio_only", 1);
            param.put("from_uid", SessionManager.getInstance().getUid());
            param.put("from_name", getSelfName());
            param.put("to_uid", targetUid);
            param.put("channel_id", targetUid);
            param.put("channel_type", 1);
        } catch (JSONException ignored) {
        }
        return param;
    }

    /**
     * A round trip through toString gives each resend its own object, since sendCommandTo writes
     * into the param it receives.
     */
    private JSONObject copyJson(JSONObject source) {
        if (source == null) return new JSONObject();
        try {
            return new JSONObject(source.toString());
        } catch (JSONException ignored) {
            return source;
        }
    }

    /**
     * Does nothing when no peer is set, which is the case after endLocal.
     */
    private void sendCommand(String cmd, JSONObject param) {
        if (TextUtils.isEmpty(peerUid)) return;
        sendCommandTo(peerUid, cmd, param);
    }

    /**
     * to_uid is always overwritten with the target, while channel_id and channel_type are filled
     * only when missing. The header marks the message as non-persisted, without a red dot and not
     * sync-once, so signaling does not show up as chat content.
     */
    private void sendCommandTo(String target, String cmd, JSONObject sourceParam) {
        if (TextUtils.isEmpty(target) || appContext == null) return;
        JSONObject param = sourceParam == null ? new JSONObject() : sourceParam;
        try {
            param.put("to_uid", target);
            if (!param.has("channel_id")) {
                param.put("channel_id", target);
            }
            if (!param.has("channel_type")) {
                param.put("channel_type", 1);
            }
        } catch (JSONException ignored) {
        }
        WKSendOptions options = new WKSendOptions();
        options.header.syncOnce = false;
        options.header.noPersist = true;
        options.header.redDot = false;
        android.util.Log.d(TAG, "send cmd=" + cmd + " to=" + target + " callId=" + param.optString("call_id"));
        WKIM.getInstance().getMsgManager().sendWithOptions(new WKRTCCommandContent(cmd, param),
                new WKChannel(target, (byte) 1), options);
    }

    /**
     * Sends three copies, at 0, 350 and 900 ms. The target is captured first because endLocal
     * clears peerUid, so the delayed copies still go out after teardown. On the receiving side the
     * repeats miss isCurrentCall once callId has been cleared.
     */
    private void sendEndCommand(String cmd, JSONObject param) {
        String target = peerUid;
        if (TextUtils.isEmpty(target)) return;
        sendCommandTo(target, cmd, copyJson(param));
        mainHandler.postDelayed(() -> sendCommandTo(target, cmd, copyJson(param)), 350L);
        mainHandler.postDelayed(() -> sendCommandTo(target, cmd, copyJson(param)), 900L);
    }

    /**
     * A regular text message with default options, so unlike signaling it is stored in the chat.
     * It is sent at most once per call and must come before endLocal, while peerUid is still set.
     */
    private void sendCallRecord(String text) {
        if (TextUtils.isEmpty(peerUid) || TextUtils.isEmpty(text) || callRecordSent) return;
        callRecordSent = true;
        WKSendOptions options = new WKSendOptions();
        WKIM.getInstance().getMsgManager().sendWithOptions(new WKTextContent(text),
                new WKChannel(peerUid, (byte) 1), options);
    }

    /**
     * Connected 75.4 s gives 75 and "01:15"; under one second is raised to 1, giving "00:01". A
     * call that never connected gets the fixed ended text.
     */
    private String buildConnectedCallRecord() {
        if (connectedAtMs <= 0) return "语音通话已结束";
        long seconds = Math.max(1L, (System.currentTimeMillis() - connectedAtMs) / 1000L);
        return "语音通话 " + formatDuration(seconds);
    }

    /**
     * Minutes are not capped at 60: 3725 s gives "62:05".
     */
    private String formatDuration(long seconds) {
        long minute = seconds / 60;
        long second = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
    }

    /**
     * Returns null for any message whose content is not an RTC command carrying the "rtc.p2p"
     * prefix.
     */
    private WKRTCCommandContent parseRTCCommandContent(WKMsg msg) {
        if (msg == null || !(msg.baseContentMsgModel instanceof WKRTCCommandContent)) return null;
        WKRTCCommandContent content = (WKRTCCommandContent) msg.baseContentMsgModel;
        return TextUtils.isEmpty(content.cmd) || !content.cmd.startsWith("rtc.p2p") ? null : content;
    }

    /**
     * Edits source in place. from_uid always takes the message sender when present, and channel
     * fields are filled from the message only when absent.
     */
    private JSONObject normalizeRTCParam(WKMsg msg, JSONObject source) {
        JSONObject param = source == null ? new JSONObject() : source;
        try {
            if (msg != null && !TextUtils.isEmpty(msg.fromUID)) {
                param.put("from_uid", msg.fromUID);
            }
            if (!param.has("channel_id") && msg != null && !TextUtils.isEmpty(msg.channelID)) {
                param.put("channel_id", msg.channelID);
            }
            if (!param.has("channel_type") && msg != null) {
                param.put("channel_type", msg.channelType);
            }
        } catch (JSONException ignored) {
        }
        return param;
    }

    /**
     * Starts from the top live activity when there is one, otherwise from the application context,
     * which needs FLAG_ACTIVITY_NEW_TASK. Returns true only because startActivity did not throw;
     * that does not prove the screen appeared.
     */
    private boolean openCallActivity(boolean incoming) {
        Intent intent = WKAudioCallActivity.newIntent(appContext, callId, peerUid, peerName, incoming);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            Activity activity = ActivityStack.getInstance().getTopActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.startActivity(intent);
            } else {
                appContext.startActivity(intent);
            }
            android.util.Log.d(TAG, "open call activity incoming=" + incoming + " peer=" + peerUid);
            return true;
        } catch (Exception e) {
            android.util.Log.w(TAG, "open call activity failed incoming=" + incoming + " peer=" + peerUid, e);
            return false;
        }
    }

    /**
     * Fallback chain: session nickname, then the user-info name, then the uid.
     */
    private String getSelfName() {
        String nickname = SessionManager.getInstance().getNickname();
        if (TextUtils.isEmpty(nickname) && SessionManager.getInstance().getUserInfo() != null) {
            nickname = SessionManager.getInstance().getUserInfo().name;
        }
        return TextUtils.isEmpty(nickname) ? SessionManager.getInstance().getUid() : nickname;
    }

    /**
     * Requires an active call. A from_uid that differs from the peer rejects the command, and a
     * matching call_id accepts it. For example, call "a" with peer "u": {call_id "b", from_uid
     * "u"} is rejected, {call_id "a"} is accepted.
     */
    private boolean isCurrentCall(JSONObject param) {
        if (param == null || TextUtils.isEmpty(callId)) return false;
        String remoteCallId = param.optString("call_id");
        String fromUid = param.optString("from_uid");
        if (!TextUtils.isEmpty(fromUid) && !fromUid.equals(peerUid)) return false;
        if (callId.equals(remoteCallId)) return true;
        // A command without call_id still belongs to this call when it comes from the current peer.
        return TextUtils.isEmpty(remoteCallId)
                && !TextUtils.isEmpty(peerUid)
                && peerUid.equals(fromUid);
    }

    /**
     * The name carried in the invoke wins; otherwise it is looked up from the local personal
     * channel for that uid.
     */
    private String resolvePeerName(String uid, String desc) {
        if (!TextUtils.isEmpty(desc)) return desc;
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(uid, (byte) 1);
        return getChannelDisplayName(channel);
    }

    /**
     * Prefers remark, then channel name, then id; a missing channel yields an empty string.
     */
    private String getChannelDisplayName(WKChannel channel) {
        if (channel == null) return "";
        if (!TextUtils.isEmpty(channel.channelRemark)) return channel.channelRemark;
        if (!TextUtils.isEmpty(channel.channelName)) return channel.channelName;
        return channel.channelID;
    }

    /**
     * Looks up a raw resource by name, where 0 means it does not exist, and builds an
     * android.resource URI for it; otherwise the system default ringtone is used.
     */
    private Uri getIncomingCallSoundUri() {
        int soundId = appContext == null
                ? 0
                : appContext.getResources().getIdentifier("newrtc", "raw", appContext.getPackageName());
        if (soundId != 0) {
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + appContext.getPackageName() + "/" + soundId);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Each step is guarded separately, so reset and release are still attempted when stop throws,
     * and the field always ends up null.
     */
    private void releaseIncomingRingPlayer() {
        if (incomingRingPlayer == null) return;
        try {
            if (incomingRingPlayer.isPlaying()) {
                incomingRingPlayer.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            incomingRingPlayer.reset();
            incomingRingPlayer.release();
        } catch (Exception ignored) {
        }
        incomingRingPlayer = null;
    }

    /**
     * Below Android 14 no runtime check exists for full-screen intents, so true is returned; from
     * 14 on the NotificationManager is asked.
     */
    private boolean canUseFullScreenIntent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || appContext == null) {
            return true;
        }
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    /**
     * Uses the same incoming intent as openCallActivity, so tapping the notification or its
     * full-screen launch opens the same ringing screen. It is skipped when notifications are
     * disabled or, from Android 13, when POST_NOTIFICATIONS is not granted.
     */
    private void showIncomingCallNotification() {
        ensureIncomingCallChannel();
        Intent intent = WKAudioCallActivity.newIntent(appContext, callId, peerUid, peerName, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE exists only from API 23; FLAG_UPDATE_CURRENT refreshes the extras of a
        // PendingIntent reused under the same request code.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, NOTIFICATION_ID, intent, flags);
        boolean fullScreen = canUseFullScreenIntent();
        Notification notification = new NotificationCompat.Builder(appContext, "wk_new_rtc_notification_v3")
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(TextUtils.isEmpty(peerName) ? appContext.getString(R.string.wkrtc_audio_call) : peerName)
                .setContentText(appContext.getString(R.string.wkrtc_incoming))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, fullScreen)
                .build();
        // The notification is built before these checks, but it is posted only when both pass.
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        if (!manager.areNotificationsEnabled()) {
            android.util.Log.w(TAG, "skip incoming call notification: notifications disabled");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.w(TAG, "skip incoming call notification: POST_NOTIFICATIONS not granted");
            return;
        }
        try {
            manager.notify(NOTIFICATION_ID, notification);
            android.util.Log.d(TAG, "show incoming call notification fullScreen=" + fullScreen);
        } catch (SecurityException e) {
            android.util.Log.w(TAG, "show incoming call notification denied", e);
        }
    }

    /**
     * An app cannot raise an existing channel's importance, so a channel below HIGH is deleted and
     * recreated. Sound and vibration are off on the channel because startIncomingAlert plays them
     * itself.
     */
    private void ensureIncomingCallChannel() {
        if (appContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = manager.getNotificationChannel("wk_new_rtc_notification_v3");
        if (channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH) return;
        if (channel != null) {
            manager.deleteNotificationChannel("wk_new_rtc_notification_v3");
        }
        channel = new NotificationChannel("wk_new_rtc_notification_v3",
                appContext.getString(R.string.wkrtc_audio_call), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(appContext.getString(R.string.wkrtc_incoming));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    /**
     * Cancels two notification ids and swallows any exception, so endLocal and acceptCall always
     * continue.
     */
    private void cancelIncomingNotification() {
        try {
            NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID);
            NotificationManagerCompat.from(appContext).cancel(2);
        } catch (Exception ignored) {
        }
    }

    /**
     * Callbacks default to no-ops; callers override only the success hooks they need, and create
     * or set failures are not acted on.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
        }
    }

    /**
     * WebRTC invokes these callbacks on its own thread. The two that act, ICE connection change
     * and candidate, post their work to the main handler.
     */
    private class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            mainHandler.post(() -> {
                // CONNECTED or COMPLETED marks the call connected. FAILED sends hangup with reason
                // "ice_failed" and ends without a record message. DISCONNECTED only updates the
                // status text, since ICE may recover.
                if (newState == PeerConnection.IceConnectionState.CONNECTED
                        || newState == PeerConnection.IceConnectionState.COMPLETED) {
                    notifyConnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    if (state != STATE_IDLE) {
                        sendEndCommand(CMD_HANGUP, withReason(baseParam(), "ice_failed"));
                        endLocal("语音连接失败", false);
                    }
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    notifyStatus("语音连接不稳定");
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Each gathered candidate is sent as soon as it appears, with no local queue.
            mainHandler.post(() -> sendCandidate(iceCandidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(org.webrtc.RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }
    }
}
