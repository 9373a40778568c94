/*
 * Hosts full-screen stream playback. It reads the stream URL and options from the launching
 * intent, builds the portrait, landscape and bottom controller views, binds each one to the shared
 * player container and player view, and registers itself as their callback. Playback starts in
 * onStart and stops, with views detached, in onStop. toggleLandscape requests an orientation, and
 * onConfigurationChanged then records it, resizes the surface and swaps the visible controller.
 * Player results update the state view and the play buttons, and open and error events go out
 * through StreamEvent.
 */
package com.zalrevio.streamlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalrevio.streamlib.bean.OptionsParams;
import com.zalrevio.streamlib.player.IControllerCallback;
import com.zalrevio.streamlib.player.LandscapeRealPlayController;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.streamlib.player.PlayerStateController;
import com.zalrevio.streamlib.player.PlayerView;
import com.zalrevio.streamlib.player.PortraitRealPlayController;
import com.zalrevio.streamlib.player.PortraitYunTaiController;
import com.zalrevio.streamlib.view.ShowHideLayout;

import org.videolan.libvlc.MediaPlayer;

public class StreamVideoActivity extends Activity implements PlayerView.Callback, IControllerCallback {

    public static final String EXTRA_PARAMS = "extra_params";
    private static final String EXTRAS_URL = "extras_url";
    private String mPlayerUrl;
    private PlayerStateController mPlayerStateController;
    private ShowHideLayout mPlayerController;
    private PlayerView mPlayerView;
    private PortraitRealPlayController mPortraitRealPlayController;
    private LandscapeRealPlayController mLandscapeRealPlayController;
    /**
     * Set only in onConfigurationChanged, not in toggleLandscape, so it follows the orientation
     * actually applied. It starts false.
     */
    private boolean isLandscape;

    /**
     * Launch entry point. onCreate reads the URL from the intent extras with no null check, so the
     * activity should be started through here.
     */
    public static void start(Context context, String url, OptionsParams params) {
        Intent intent = new Intent(context, StreamVideoActivity.class);
        intent.putExtra(EXTRAS_URL, url);
        intent.putExtra(EXTRA_PARAMS, params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window requests come before setContentView, which Android requires for
        // requestWindowFeature.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.stream_activity_stream_video);
        mPlayerUrl = getIntent().getExtras().getString(EXTRAS_URL);
        initViews();
        // Posted after the views are built and bound, so subscribers hear of the open once the
        // screen is set up.
        StreamEvent.post(StreamEvent.OPEN);
    }

    private void initViews() {
        PlayerContainer playerContainer = findViewById(R.id.player_container);
        mPlayerView = findViewById(R.id.player_view);
        ShowHideLayout show = findViewById(R.id.bottom_container);
        mPlayerStateController = findViewById(R.id.player_state_controller);
        mPlayerController = findViewById(R.id.player_controller);
        // Options must be set before the bindViews calls below, because the landscape controllers
        // read them during binding to decide zoom support and YunTai button visibility.
        mPlayerView.setOptionsParams(getIntent().getParcelableExtra(EXTRA_PARAMS));

        PortraitYunTaiController portraitYunTaiController = new PortraitYunTaiController(this);
        mPortraitRealPlayController = new PortraitRealPlayController(this);
        mLandscapeRealPlayController = new LandscapeRealPlayController(this);
        show.addView(portraitYunTaiController);
        // Both real-play controllers share one ShowHideLayout, and onConfigurationChanged later
        // picks which of them is shown.
        mPlayerController.addView(new View[]{mPortraitRealPlayController, mLandscapeRealPlayController});
        mLandscapeRealPlayController.bindViews(playerContainer, mPlayerView);
        mPortraitRealPlayController.bindViews(playerContainer, mPlayerView);
        portraitYunTaiController.bindViews(playerContainer, mPlayerView);
        mPlayerStateController.bindViews(playerContainer, mPlayerView);
        portraitYunTaiController.setControllerCallback(this);
        mLandscapeRealPlayController.setControllerCallback(this);
        mPortraitRealPlayController.setControllerCallback(this);
        mPlayerView.setCallback(this);
        // With no options, or with the interface flag off, the screen is landscape only and
        // switches there at once.
        if (mPlayerView.getOptionsParams() == null || !mPlayerView.getOptionsParams().isShowInterface()) {
            toggleLandscape(true);
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape-only mode, or while in portrait, back simply closes the screen.
        if (mPlayerView.getOptionsParams() == null || !mPlayerView.getOptionsParams().isShowInterface() || !isLandscape) {
            finish();
            return;
        }
        // In landscape with the interface shown, the first back press closes an open right panel
        // and the next one returns to portrait.
        if (isLandscape) {
            //横屏状态
            if (mLandscapeRealPlayController.isRightControllerVisible()) {
                //隐藏右侧控制器
                mLandscapeRealPlayController.hideRightController();
            } else {
                //回到竖屏
                toggleLandscape(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayerView.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback restarts from the saved URL each time the activity becomes visible, pairing
        // with the stop in onStop.
        mPlayerView.startPlay(mPlayerUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops and detaches only when a player exists, so the player is released from its views
        // while the screen is hidden.
        MediaPlayer mediaPlayer = mPlayerView.getMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.detachViews();
        }
    }

    @Override
    public void onPlayerClose() {
        finish();
    }

    @Override
    public void onToggleScreenOrientation(boolean isLandscape) {
        // Landscape-only mode has no portrait screen, so any orientation request closes the
        // activity instead.
        if (mPlayerView.getOptionsParams() == null || !mPlayerView.getOptionsParams().isShowInterface()) {
            finish();
            return;
        }
        toggleLandscape(isLandscape);
    }

    @Override
    public void onPlaybackAllFinish() {

    }

    @Override
    public void onBottomControllerClose() {
        ((ShowHideLayout) findViewById(R.id.bottom_container)).show((View) null);
    }

    @Override
    public void onRequestPermissions(int requestCode, String[] permissions) {

    }

    private void toggleLandscape(boolean isLandscape) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Starts from the current flags, so only the four fullscreen and immersive bits are set or
        // cleared and any other bits are kept.
        int uiOptions = decorView.getSystemUiVisibility();
        if (isLandscape) {
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Only requests the orientation. isLandscape is updated later, in
            // onConfigurationChanged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            // Landscape fills the screen. Portrait uses the real display width, which includes
            // system bars, and passes 0 as the height.
            mPlayerView.setSurfaceSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metric);
            int width = metric.widthPixels;
            mPlayerView.setSurfaceSize(width, 0);
        }
        // Shows the controller that matches the new orientation inside the shared ShowHideLayout.
        if (isLandscape) {
            mPlayerController.show(mLandscapeRealPlayController);
        } else {
            mPlayerController.show(mPortraitRealPlayController);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRealPlayStop() {
        // A checked play button means stopped, matching the landscape listener, where checking
        // calls stopRealPlay.
        mLandscapeRealPlayController.setBtnPlayChecked(true);
    }

    @Override
    public void onRealPlayStart() {
        mPlayerStateController.setStart();
    }

    @Override
    public void onRealPlaySuccess() {
        mPlayerStateController.setSuccess();
        mLandscapeRealPlayController.setBtnPlayChecked(false);
    }

    @Override
    public void onRealPlayFail() {
        // Publishes the failure to subscribers, shows a tip in the state view and puts both play
        // buttons into the stopped state.
        StreamEvent.post(StreamEvent.ERROR, "网络异常或URL错误");
        mPlayerStateController.setTip("取流URL已失效或者取流URL不对，请检测取流URL");
        mLandscapeRealPlayController.setBtnPlayChecked(true);
        mPortraitRealPlayController.setBtnPlayChecked(true);
    }
}
