/*
 * Runs the screen for one audio call and hands every user action to the shared WKRTCManager.
 * newIntent packs the extras, and onCreate reads back the peer name and the incoming flag.
 * onCreate also wires the buttons and passes the activity to setCallListener, after which the
 * manager drives it through onCallStatus, onCallConnected and onCallEnded. showCallActions swaps
 * between the accept/refuse group and the hang-up/mute/speaker group, and re-reads the mute and
 * speaker state from the manager. onDestroy passes the activity to clearCallListener.
 */
package com.chat.rtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import util.ToastHelper;

public class WKAudioCallActivity extends Activity implements WKRTCManager.CallListener {
    private static final String EXTRA_CALL_ID = "call_id";
    private static final String EXTRA_PEER_UID = "peer_uid";
    private static final String EXTRA_PEER_NAME = "peer_name";
    private static final String EXTRA_INCOMING = "incoming";

    private TextView statusView;
    private View incomingActions;
    private View callActions;
    private View muteButton;
    private View speakerButton;

    public static Intent newIntent(Context context, String callId, String peerUid, String peerName, boolean incoming) {
        return new Intent(context, WKAudioCallActivity.class)
                .putExtra(EXTRA_CALL_ID, callId)
                .putExtra(EXTRA_PEER_UID, peerUid)
                .putExtra(EXTRA_PEER_NAME, peerName)
                .putExtra(EXTRA_INCOMING, incoming);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wkrtc_activity_audio_call);
        WKRTCManager manager = WKRTCManager.getInstance();
        String peerName = getIntent().getStringExtra(EXTRA_PEER_NAME);
        TextView nameView = findViewById(R.id.wkrtc_peer_name);
        // A missing or empty name extra falls back to the manager's peer name.
        nameView.setText(TextUtils.isEmpty(peerName) ? manager.getPeerName() : peerName);
        statusView = findViewById(R.id.wkrtc_status);
        incomingActions = findViewById(R.id.wkrtc_incoming_actions);
        callActions = findViewById(R.id.wkrtc_call_actions);
        muteButton = findViewById(R.id.wkrtc_mute);
        speakerButton = findViewById(R.id.wkrtc_speaker);
        findViewById(R.id.wkrtc_accept).setOnClickListener(v -> {
            manager.acceptCall();
            // Switches to the in-call buttons at once, before the manager reports the call
            // connected.
            showCallActions(true);
        });
        findViewById(R.id.wkrtc_refuse).setOnClickListener(v -> manager.refuseCall());
        findViewById(R.id.wkrtc_hangup).setOnClickListener(v -> manager.hangupCall());
        // The state that toggleMute returns sets the selected look, so the button follows the
        // manager instead of flipping on its own; the speaker button works the same way.
        muteButton.setOnClickListener(v -> v.setSelected(manager.toggleMute()));
        speakerButton.setOnClickListener(v -> v.setSelected(manager.toggleSpeaker()));
        // The flag defaults to false, so a caller's screen opens on the in-call buttons and only
        // an incoming one shows accept and refuse.
        showCallActions(!getIntent().getBooleanExtra(EXTRA_INCOMING, false));
        requestMissingPermissions();
        // The listener is registered after every view field is set, because the callbacks write to
        // those fields.
        manager.setCallListener(this);
    }

    @Override
    protected void onDestroy() {
        WKRTCManager.getInstance().clearCallListener(this);
        super.onDestroy();
    }

    @Override
    public void onCallStatus(String status) {
        statusView.setText(status);
    }

    @Override
    public void onCallConnected() {
        statusView.setText(R.string.wkrtc_connected);
        showCallActions(true);
    }

    @Override
    public void onCallEnded(String tip) {
        // A null or empty tip shows no toast, since showToast skips it, but the screen still
        // finishes.
        ToastHelper.getInstance().showToast(tip);
        finish();
    }

    private void showCallActions(boolean inCall) {
        incomingActions.setVisibility(inCall ? View.GONE : View.VISIBLE);
        callActions.setVisibility(inCall ? View.VISIBLE : View.GONE);
        muteButton.setSelected(WKRTCManager.getInstance().isMuted());
        speakerButton.setSelected(WKRTCManager.getInstance().isSpeakerOn());
    }

    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only permissions that are not yet granted are asked for, under request code 1; when both
        // are granted nothing is requested.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }
}
