/*
 * Lists room members for a management screen; each row shows an avatar, a name, "me" and anchor
 * labels, and audio and camera mute icons. The list is held by reference and can be swapped with
 * setAdapterList, and refreshTRTCParams replaces one user's entry by id. When the local user is
 * the anchor and the anchor's params allow muting, tapping another member opens a bottom-sheet
 * confirm dialog. The tapped id is kept so that row stays highlighted across rebinds until the
 * dialog closes. Results go out through Callback, and onRemoteUserLeaveRoom closes the dialog if
 * its user leaves.
 */
package com.zalrevio.libmysofttxrtc.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.zalrevio.libmysofttxrtc.R;
import com.zalrevio.libmysofttxrtc.TRTCHolder;
import com.zalrevio.libmysofttxrtc.bean.AnchorTRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.zalrevio.libmysofttxrtc.widget.GlideCircleTransform;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import java.util.List;

/**
 * 用户管理的适配器
 *
 */
public class ManagerNumberAdapter extends RecyclerView.Adapter<ManagerNumberAdapter.ViewHolder> {

    /**
     * Held by reference; refreshTRTCParams writes into it with set.
     */
    private List<TRTCUserParams> mConfigList;
    /**
     * When false, position 0 is the local user and gets the "me" label and extra padding; when
     * true no row does, and onRemoteUserLeaveRoom ignores departures.
     */
    private boolean search;
    private Callback callback;
    private MuteConfirmDialog muteConfirmDialog;
    /**
     * Id of the user whose mute dialog is open, or null; set on tap and cleared by the dialog's
     * dismiss listener.
     */
    private String currentMuteConfirmUserId;
    private String mAnchorId;

    public ManagerNumberAdapter(List<TRTCUserParams> configList, String anchorId) {
        this.mConfigList = configList;
        this.mAnchorId = anchorId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.txrtc_item_manager_user, null, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        if(mConfigList==null){
            return;
        }
        TRTCUserParams userParams = mConfigList.get(i);
        if(userParams==null){
            return;
        }

        Glide.with(viewHolder.ivCenterAvatar)
                .load(TextUtils.isEmpty(userParams.getUserAvatar())? (Object) R.drawable.txrtc_avatar : (Object) userParams.getUserAvatar())
                .error(R.drawable.txrtc_avatar)
                .transform(new CenterCrop(),
                        new GlideCircleTransform())
                .into(viewHolder.ivCenterAvatar);
        String userName = userParams.getUserName();
        // Right padding keeps the name clear of a label: 60dp for the local row or the anchor row,
        // otherwise 0.
        int cx = 0;
        // 非搜索界面的第一项是自己，名字右侧留出标签的位置
        if (i == 0 && !search) {
            cx = QMUIDisplayHelper.dp2px(viewHolder.configName.getContext(), 60);
        }
        // 主播同样留出标签的位置
        if(userParams.userId.equals(mAnchorId)){
            cx = QMUIDisplayHelper.dp2px(viewHolder.configName.getContext(), 60);
        }
        viewHolder.configName.setPadding(0, 0, cx, 0);
        viewHolder.configName.setText(userName);

        viewHolder.tvMe.setVisibility(i == 0 && !search ? View.VISIBLE : View.GONE);
        viewHolder.ivMuteAudio.setSelected(!userParams.isAudioAvailable());
        viewHolder.ivMuteCamera.setSelected(!userParams.isVideoAvailable());
        viewHolder.tvAnchor.setVisibility(userParams.userId.equals(mAnchorId)? View.VISIBLE : View.GONE);

        // Mute handling is wired only when the local user is the anchor and its own params are
        // AnchorTRTCUserParams with muting enabled; otherwise no click listener is set here.
        boolean isAnchor = TRTCHolder.sharedInstance().isAnchor();
        if(isAnchor){
            TRTCUserParams trtcParams = TRTCHolder.sharedInstance().getTRTCParams();
            if(trtcParams instanceof AnchorTRTCUserParams && ((AnchorTRTCUserParams) trtcParams).isEnableMute()){
                // The anchor's own row gets no background here; any other row shows the pressed
                // color only while its dialog is open, so a rebind during the dialog keeps the
                // highlight.
                if(!userParams.userId.equals(mAnchorId)){
                    if(userParams.userId.equals(currentMuteConfirmUserId)){
                        viewHolder.itemView.setBackgroundResource(R.color.txrtc_item_manager_user_pressed);
                    } else {
                        viewHolder.itemView.setBackgroundResource(R.drawable.txrtc_item_manager_user_bg);
                    }
                }
                viewHolder.itemView.setOnClickListener((v)-> {
                    if(userParams.userId.equals(mAnchorId)){
                        return;
                    }
                    currentMuteConfirmUserId = userParams.userId;
                    viewHolder.itemView.setBackgroundResource(R.color.txrtc_item_manager_user_pressed);

                    // A new dialog is built for each tap from the bound params object, and the
                    // field is overwritten, so onRemoteUserLeaveRoom only sees the latest dialog.
                    muteConfirmDialog = new MuteConfirmDialog(v.getContext(), userParams);
                    // Runs on dismiss and, through the overridden setter, on cancel too, so
                    // closing by back press also clears the highlight and rebinds the row.
                    muteConfirmDialog.setOnDismissListener((dialog) ->{
                        currentMuteConfirmUserId = null;
                        viewHolder.itemView.setBackgroundResource(R.drawable.txrtc_item_manager_user_bg);
                        notifyItemChanged(i);
                    });
                    muteConfirmDialog.show();
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mConfigList.size();
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public boolean isSearch() {
        return search;
    }

    public void setAdapterList(List<TRTCUserParams> configList) {
        this.mConfigList = configList;
    }

    public void removeItem(int position) {
        // The removal animation is requested for any position from 0 up to the current item count
        // inclusive; the full notifyDataSetChanged afterwards runs in every case.
        if (position >= 0 && getItemCount() >= position) {
            notifyItemRemoved(position);
        }
        notifyDataSetChanged();
    }

    /**
     * 刷新局部更新
     *
     * @param userParams 改变的远端用户的模型
     */
    public void refreshTRTCParams(TRTCUserParams userParams) {
        if (userParams == null) {
            return;
        }
        // Matches by userId and swaps in the new object, so later binds read the updated audio and
        // video state; each matching index is notified.
        for (int i = 0; i < mConfigList.size(); i++) {
            if (userParams.userId.equals(mConfigList.get(i).userId)) {
                mConfigList.set(i, userParams);
                if (getItemCount() > i) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View configView;
        ImageView ivCenterAvatar;
        TextView configName;
        ImageView ivMuteAudio;
        ImageView ivMuteCamera;
        TextView tvAnchor;
        TextView tvMe;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            configView = itemView;
            ivCenterAvatar = itemView.findViewById(R.id.iv_center_avatar);
            configName = itemView.findViewById(R.id.tv_avatar_user_name);
            ivMuteAudio = itemView.findViewById(R.id.iv_mute_audio);
            ivMuteCamera = itemView.findViewById(R.id.iv_mute_camera);
            tvAnchor = itemView.findViewById(R.id.tv_anchor);
            tvMe = itemView.findViewById(R.id.tv_me);

        }
    }

    public void onRemoteUserLeaveRoom(String userId){
        // 仅当确认弹框属于离开的用户时才关闭
        if(isSearch() || userId == null || ! userId.equals(currentMuteConfirmUserId) || muteConfirmDialog == null || !muteConfirmDialog.isShowing()){
            return;
        }
        if(muteConfirmDialog != null) {
            muteConfirmDialog.dismiss();
        }
    }

    /**
     * An inner class, so its click handler can reach the adapter's callback field.
     */
    private class MuteConfirmDialog extends QMUIBottomSheet {

        public MuteConfirmDialog(Context context, TRTCUserParams params) {
            super(context);
            addContentView(R.layout.txrtc_layout_mute_confirm_dialog);
            TextView btn_mute = findViewById(R.id.btn_mute);
            View btn_cancel = findViewById(R.id.btn_cancel);
            if(btn_mute != null) {
                // The tag records the audio state when the dialog is created, so the click can
                // tell whether the user's state changed while the dialog was open.
                btn_mute.setTag(params.isAudioAvailable());
                btn_mute.setText(params.isAudioAvailable() ? "静音" : "解除静音");
                btn_mute.setOnClickListener((v) -> {
                    // Example: audio was on when the dialog opened, so the tag is true. If it is
                    // still on, onMuteRemoteAudio(id, true) asks for a mute; if it went off in the
                    // meantime, only a toast is shown. With a false tag and audio still off, the
                    // call passes false, meaning unmute.
                    boolean tag_isAudioAvailable = (boolean) v.getTag();
                    // 再次判断用户的静音状态是否已变化
                    if(tag_isAudioAvailable && !params.isAudioAvailable()){
                        if(callback != null) {
                            callback.toast("当前用户已静音");
                        }
                    } else if(!tag_isAudioAvailable && params.isAudioAvailable()){
                        if(callback != null) {
                            callback.toast("当前用户已解除静音");
                        }
                    } else {
                        if(callback != null) {
                            callback.onMuteRemoteAudio(params.userId, tag_isAudioAvailable);
                        }
                    }
                    // Every outcome closes the dialog, which fires the dismiss listener the
                    // adapter set.
                    dismiss();
                });
            }
            if(btn_cancel != null){
                btn_cancel.setOnClickListener((v) -> dismiss());
            }
        }

        /**
         * 取消弹框时同样回调关闭监听
         * */
        @Override
        public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
            super.setOnDismissListener(listener);
            setOnCancelListener(listener::onDismiss);
        }
    }


    /**
     * 回调事件
     * */
    public interface Callback {

        /**
         *  Toast
         * */
        void toast(String msg);

        /**
         * 静音远端音频
         * @param userId 需要静音的用户Id
         * @param mute 是否静音
         * */
        void onMuteRemoteAudio(String userId, boolean mute);

    }
}
