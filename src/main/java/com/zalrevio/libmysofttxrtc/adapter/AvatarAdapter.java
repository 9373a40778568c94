/*
 * Shows one avatar tile per entry of the shared TRTCPlayer.allUserParams list: the name, a mute
 * icon, and an avatar whose circular ring lights up while the user speaks. The item count and the
 * binding both read that static list directly, so any change to it must be made before the
 * matching notify call. refreshItem finds a user by id and asks for a payload rebind, and all real
 * binding happens in the payload overload of onBindViewHolder.
 */
package com.zalrevio.libmysofttxrtc.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zalrevio.libmysofttxrtc.R;
import com.zalrevio.libmysofttxrtc.TRTCPlayer;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.zalrevio.libmysofttxrtc.widget.CircleBlueLightTransformation;

import java.util.List;

/**
 * Shows remote users as avatars straight from TRTCPlayer.allUserParams. The adapter keeps no
 * list of its own, so the shared list must be updated before any notify call.
 */
public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ViewHolder> {
    private float scaleFactor = 1.f;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.txrtc_item_avatar, null, false);
        return new ViewHolder(itemView);
    }

    /**
     * The removal is animated only when position falls inside the current list size; with 3 items
     * left, position 3 is skipped. The notifyDataSetChanged that follows runs in every case, so
     * every tile rebinds either way.
     */
    public void removeItem(int position){
        if (position >= 0 && getItemCount() > position) {
            notifyItemRemoved(position);
        }
        notifyDataSetChanged();
    }


    /**
     * 刷新局部更新
     *
     * @param userParams 改变的远端用户的模型
     */
    public void refreshItem(TRTCUserParams userParams) {
        if (userParams == null) {
            return;
        }
        // Matches by userId rather than by object identity, so a new params object for the same
        // user still matches. Each matching index is notified, and the "1" payload sends the
        // rebind through the payload overload.
        for (int i = 0; i < TRTCPlayer.allUserParams.size(); i++) {
            if (userParams.userId.equals(TRTCPlayer.allUserParams.get(i).userId)) {
                if (i < getItemCount()) {
                    notifyItemChanged(i, "1");
                }
            }
        }
    }

    /**
     * Does nothing; RecyclerView binds through the three-argument overload, and the super call
     * there lands here.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i, List<Object> payloads) {
        super.onBindViewHolder(holder, i, payloads);

        if (TRTCPlayer.allUserParams == null) {
            return;
        }
        TRTCUserParams userParams = TRTCPlayer.allUserParams.get(i);
        if (userParams == null) {
            return;
        }
        holder.tvAvatarUserName.setText(userParams.getUserName());
        // An empty avatar URL loads the bundled default drawable, which is also the error image.
        // The ring is drawn only when audio is on and the user is speaking (volume above
        // TRTCPlayer.THRESHOLD_VOLUME or vad equal to 1), so a muted user never gets it.
        Glide.with(holder.ivAvatarAvatar.getContext())
                .load(TextUtils.isEmpty(userParams.getUserAvatar()) ? (Object) R.drawable.txrtc_avatar : (Object) userParams.getUserAvatar())
                .error(R.drawable.txrtc_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(
                        new CenterCrop(),
                        new CircleBlueLightTransformation(holder.ivAvatarAvatar.getContext(), userParams.isAudioAvailable() && (userParams.volume > TRTCPlayer.THRESHOLD_VOLUME || userParams.vad == 1), 2))
                .into(holder.ivAvatarAvatar);
        // Selected means audio is unavailable.
        holder.ivAvatarMuteAudio.setSelected(!userParams.isAudioAvailable());
    }

    @Override
    public int getItemCount() {
        return TRTCPlayer.allUserParams.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View configView;
        TextView tvAvatarUserName;
        ImageView ivAvatarMuteAudio;
        ImageView ivAvatarAvatar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.configView = itemView;
            tvAvatarUserName = itemView.findViewById(R.id.tv_avatar_user_name);
            ivAvatarMuteAudio = itemView.findViewById(R.id.iv_avatar_mute_audio);
            ivAvatarAvatar = itemView.findViewById(R.id.iv_avatar_avatar);
        }
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
