/*
 * Binds one video tile per entry of the shared TRTCPlayer.allUserParams list. Position 0 gets the
 * TRTC local preview, other positions get a remote big-stream view, and a circular avatar is shown
 * when video is off. The adapter keeps no list, so the shared list must be updated before notify
 * calls. refreshTRTCParams asks for payload rebinds, which are cut short for tiles already showing
 * video with the blue-border flag set; notifyDataSetChangedAll clears that flag on every user
 * before a full refresh. setRefreshUI(false) stops all binding.
 */
package com.zalrevio.libmysofttxrtc.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zalrevio.libmysofttxrtc.R;
import com.zalrevio.libmysofttxrtc.TRTCPlayer;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.zalrevio.libmysofttxrtc.widget.CircleBlueLightTransformation;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * Video tiles built from TRTCPlayer.allUserParams. Position 0 is the local user and renders
 * the local preview.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private TRTCCloud mTRTCCloud;
    private OnItemClickListener onItemClickListener;
    private float scaleFactor = 1.f;
    /**
     * Set by refreshTRTCParams and not cleared anywhere in this class; once true, binding position
     * 0 restarts the local preview instead of moving it to the new view.
     */
    private boolean notifyItem;
    /**
     * When false, onBindViewHolder returns at once, so recycled holders keep whatever they last
     * showed.
     */
    private boolean refreshUI = true;

    public VideoAdapter(TRTCCloud trtcCloud) {
        this.mTRTCCloud = trtcCloud;
    }

    public void removeItem(int position) {
        // The removal animation is requested for positions 0 through the current count, then
        // notifyDataSetChangedAll refreshes everything and clears the blue-border flags.
        if (position >= 0 && getItemCount() >= position) {
            notifyItemRemoved(position);
        }
        notifyDataSetChangedAll();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.txrtc_item_video, null, false);
        return new ViewHolder(itemView);
    }


    /**
     * 刷新局部更新
     *
     * @param i 需要更新的位置
     */
    public void refreshTRTCParams(int i) {
        // Positions at or beyond the current count are ignored and leave notifyItem unchanged.
        if (getItemCount() > i) {
            notifyItemChanged(i, "1");
            notifyItem = true;
        }
    }

    /**
     * 清除所有用户的蓝框标记后整体刷新
     */
    public void notifyDataSetChangedAll() {
        for (int i = 0; i < TRTCPlayer.allUserParams.size(); i++) {
            TRTCUserParams userParams = TRTCPlayer.allUserParams.get(i);
            userParams.setBlueBorder(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i, List<Object> payloads) {
        if (!refreshUI) return;
        if (TRTCPlayer.allUserParams == null) {
            return;
        }
        TRTCUserParams userParams = TRTCPlayer.allUserParams.get(i);
        if (userParams == null) {
            return;
        }
        // 每次更新的时候，判断音量大小，然后展示蓝色圈， 需要根据vad类型获取
        viewHolder.v_blue.setVisibility(userParams.isAudioAvailable() && (userParams.volume > TRTCPlayer.THRESHOLD_VOLUME || userParams.vad == 1) ? View.VISIBLE : View.GONE);
        // 局部刷新时，已在显示视频且带蓝框时不再重复刷新（完整绑定可能是复用了别的用户的条目）
        if (!payloads.isEmpty() && userParams.isBlueBorder() && userParams.isVideoAvailable() && viewHolder.avatar.getVisibility() == View.GONE) {
            // Reached only for payload rebinds; the blue indicator was already updated above, and
            // that is all such a tile needs.
            return;
        }
        // Height rule: 300dp while there are at most 4 users, 200dp from 5 on, so a fifth user
        // joining makes each bind swap in 200dp params. Params are replaced only when the current
        // height in dp differs, so a tile that is already correct is left alone.
        ViewGroup.LayoutParams layoutParams = viewHolder.txCloudVideoView.getLayoutParams();

        // 修改视频的宽高
        if (TRTCPlayer.allUserParams.size() <= 4 && QMUIDisplayHelper.px2dp(viewHolder.txCloudVideoView.getContext(), layoutParams.height) != 300) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QMUIDisplayHelper.dp2px(viewHolder.txCloudVideoView.getContext(), 300));
            viewHolder.txCloudVideoView.setLayoutParams(layoutParams);
        }
        if (TRTCPlayer.allUserParams.size() > 4 && QMUIDisplayHelper.px2dp(viewHolder.txCloudVideoView.getContext(), layoutParams.height) != 200) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QMUIDisplayHelper.dp2px(viewHolder.txCloudVideoView.getContext(), 200));
            viewHolder.txCloudVideoView.setLayoutParams(layoutParams);
        }
        // 蓝色圈图层
        viewHolder.v_blue.setLayoutParams(layoutParams);

        // Clicks are passed on only at scale 1 or above; after setScaleFactor(0.5f), taps are
        // ignored. The listener captures the params object from this bind.
        viewHolder.txCloudVideoView.setOnClickListener((v) -> {
            // 这里处理实现点击的逻辑
            if (onItemClickListener != null && scaleFactor >= 1) {
                onItemClickListener.onItemClick(userParams);
            }
        });
        viewHolder.username.setText(userParams.getUserName());
        viewHolder.muteAudio.setSelected(!userParams.isAudioAvailable());
        // 视频可用时显示画面，否则显示头像
        if (mTRTCCloud != null && userParams.isVideoAvailable()) {
            viewHolder.avatar.setVisibility(View.GONE);
            viewHolder.txCloudVideoView.setVisibility(View.VISIBLE);
            // Position 0 is the local user. After any refreshTRTCParams it restarts the preview
            // with the user's camera flag; otherwise it only moves the running preview into this
            // holder's view.
            if (i == 0) {
                if (notifyItem) {
                    mTRTCCloud.startLocalPreview(userParams.isCamera(), viewHolder.txCloudVideoView);
                } else {
                    mTRTCCloud.updateLocalView(viewHolder.txCloudVideoView);
                }
            } else {
                // A remote tile always requests the big stream into this holder's view.
                mTRTCCloud.startRemoteView(userParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, viewHolder.txCloudVideoView);
            }
        } else {
            // With video off or no TRTCCloud, the video view is hidden and the avatar shown; here
            // the ring's speaking test uses a volume above 20.
            viewHolder.txCloudVideoView.setVisibility(View.INVISIBLE);
            viewHolder.avatar.setVisibility(View.VISIBLE);
            Glide.with(viewHolder.avatar.getContext())
                    .load(TextUtils.isEmpty(userParams.getUserAvatar()) ? (Object) R.drawable.txrtc_avatar : (Object) userParams.getUserAvatar())
                    .error(R.drawable.txrtc_avatar)
                    .transform(
                            new CenterCrop(),
                            new CircleBlueLightTransformation(viewHolder.avatar.getContext(), userParams.isAudioAvailable() && (userParams.volume > 20 || userParams.vad == 1), 2))
                    .into(viewHolder.avatar);
        }
    }

    /**
     * Does nothing; all binding is done by the payload overload above.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

    }

    @Override
    public int getItemCount() {
        return TRTCPlayer.allUserParams.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View configView;
        private final View v_blue;
        TXCloudVideoView txCloudVideoView;
        private final TextView username;
        private final ImageButton muteAudio;
        private final ImageView avatar;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            configView = itemView;
            v_blue = itemView.findViewById(R.id.v_blue);
            txCloudVideoView = itemView.findViewById(R.id.tx_cloud_video_remote);
            username = itemView.findViewById(R.id.tv_user_name);
            muteAudio = itemView.findViewById(R.id.btn_mute_audio);
            avatar = itemView.findViewById(R.id.iv_center_avatar);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(TRTCUserParams userParams);
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setRefreshUI(boolean refreshUI) {
        this.refreshUI = refreshUI;
    }
}
