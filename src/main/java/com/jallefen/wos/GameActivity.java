/*
 * Hosts the game: loading the class constructs HgmJni, onCreate sets the notification icon before
 * initialising OsUtils, and createView stacks a video layer over the GambitView. showVideo and
 * hideVideo pass to the GameVideo built on that layer. Activity results go to the base class first
 * and then on to FacebookIntegration.
 */
package com.jallefen.wos;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import gambit.FacebookIntegration;
import gambit.GambitActivity;
import gambit.GambitRenderer;
import gambit.GambitView;
import gambit.OsUtils;

/**
 * The launcher activity: the game view, with the video layer over it.
 */
public class GameActivity extends GambitActivity {
    static {
        new HgmJni();
    }

    private GameVideo video;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        OsUtils.notification_icon = R.drawable.notification_icon;
        OsUtils.init();
    }

    @Override
    protected void createView() {
        view = new GambitView(this);
        view.setGambitRenderer(new GambitRenderer());
        FrameLayout videoLayout = new FrameLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.addView(view);
        // Added after the game view, so the video layer is drawn on top of it.
        content.addView(videoLayout);
        setContentView(content);
        // video is set only here, so showVideo and hideVideo need createView to have run first.
        video = new GameVideo(this, videoLayout, getAssets());
    }

    public void showVideo() {
        video.show();
    }

    public void hideVideo() {
        video.hide();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookIntegration.onRequestResult(requestCode, resultCode, data);
    }
}
