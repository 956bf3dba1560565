/*
 * Builds the capture screen in code and connects it to a CaptureController. The preview
 * TextureView fills the frame, and a translucent panel pinned to the bottom holds five status
 * lines, the bit-rate radio buttons and one broadcast button. User input goes to the controller:
 * bit-rate changes, and start or stop. The controller reports back through the Listener callbacks,
 * which only set text and enabled states on the views. Lifecycle calls are forwarded in a fixed
 * order: resume after the superclass, pause and close before it. Camera and microphone access are
 * requested at creation for whichever is still missing.
 */
package com.minerix.after2amcapture;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The capture screen: the rear camera's preview with the broadcast's state over it, a bit-rate
 * choice and one button that starts or stops the broadcast. Its views are built in code.
 */
public final class CaptureActivity extends Activity implements CaptureController.Listener {
    /**
     * Each value doubles as its radio button's view id, so the checked id the group reports is the
     * rate itself, e.g. 50 for 50 Mbit/s.
     */
    private static final int[] BIT_RATES_MEGABITS = {20, 35, 50};

    private TextView serviceNameText;
    private TextView summaryText;
    private TextView serverText;
    private TextView messageText;
    private TextView audioText;
    /**
     * Kept so onBroadcastChanged can disable every rate choice while a broadcast runs.
     */
    private final List<RadioButton> bitRateButtons = new ArrayList<>();
    private Button broadcastButton;
    private CaptureController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextureView preview = new TextureView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Black at alpha 0x99, about 60% opaque, so the preview stays visible behind the panel.
        panel.setBackgroundColor(0x99000000);
        serviceNameText = addText(panel);
        summaryText = addText(panel);
        serverText = addText(panel);
        messageText = addText(panel);
        audioText = addText(panel);
        RadioGroup bitRates = new RadioGroup(this);
        bitRates.setOrientation(RadioGroup.HORIZONTAL);
        for (int megabits : BIT_RATES_MEGABITS) {
            RadioButton button = new RadioButton(this);
            // The id equals the megabits value, which check(35) below and the change listener both
            // rely on.
            button.setId(megabits);
            button.setText(megabits + " Mbit/s");
            button.setTextColor(Color.WHITE);
            bitRates.addView(button);
            bitRateButtons.add(button);
        }
        // Preselects 35 Mbit/s before the listener is attached, so this initial choice is not
        // passed on; controller is still null at this point and would fail inside the listener.
        bitRates.check(35);
        // The lambda reads controller only when the choice changes, by which time it has been
        // assigned further down in onCreate.
        bitRates.setOnCheckedChangeListener((group, checkedId) -> controller.setBitRateMegabits(checkedId));
        panel.addView(bitRates);
        broadcastButton = new Button(this);
        broadcastButton.setText("Start broadcast");
        // Stays disabled until onCaptureReady reports the camera ready.
        broadcastButton.setEnabled(false);
        // One button toggles: the controller's broadcasting state picks stop or start, and the
        // label is updated later through onBroadcastChanged.
        broadcastButton.setOnClickListener(view -> {
            if (controller.isBroadcasting()) {
                controller.stopBroadcast();
            } else {
                controller.startBroadcast();
            }
        });
        panel.addView(broadcastButton);

        FrameLayout root = new FrameLayout(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Wrap-content size with bottom gravity keeps the panel at the bottom edge, over the
        // full-screen preview.
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // Created after setContentView, so the preview is already in the view tree; the activity
        // serves as both context and listener.
        controller = new CaptureController(this, preview, this);
        // The controller opens the camera on the next resume once access is granted.
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.resume();
    }

    @Override
    protected void onPause() {
        // The controller is paused before the superclass's onPause and closed before onDestroy,
        // the reverse of resume, which runs after super.
        controller.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        controller.close();
        super.onDestroy();
    }

    @Override
    public void onServerStateChanged(CameraStreamServer.State state, String message) {
        // Shows only the state name when the message is empty, otherwise the state and message
        // joined by " · ", e.g. "ADVERTISING · Waiting for After2AM Viewfinder…".
        serverText.setText(message.isEmpty() ? state.name() : state + " · " + message);
    }

    @Override
    public void onServiceNameChanged(String serviceName) {
        serviceNameText.setText(serviceName);
    }

    @Override
    public void onCaptureReady(boolean ready, String summary, String message) {
        summaryText.setText(summary + " · " + message);
        // The button's enabled state follows readiness alone, so a camera that stops being ready
        // also blocks starting.
        broadcastButton.setEnabled(ready);
    }

    @Override
    public void onBroadcastChanged(boolean broadcasting) {
        broadcastButton.setText(broadcasting ? "Stop broadcast" : "Start broadcast");
        for (RadioButton button : bitRateButtons) {
            button.setEnabled(!broadcasting);
        }
    }

    @Override
    public void onAudioStateChanged(String state, String inputName, int channelCount) {
        // With no input name only the state shows; otherwise, e.g. "Audio ready · Android
        // microphone · 1 channel", with "channel" singular only for a count of 1.
        audioText.setText(inputName == null
                ? "Audio " + state
                : "Audio " + state + " · " + inputName + " · " + channelCount
                        + (channelCount == 1 ? " channel" : " channels"));
    }

    @Override
    public void onMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Each call appends one white text line, so the call order in onCreate fixes the order of the
     * status lines on screen.
     */
    private TextView addText(LinearLayout panel) {
        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        panel.addView(text);
        return text;
    }
}
