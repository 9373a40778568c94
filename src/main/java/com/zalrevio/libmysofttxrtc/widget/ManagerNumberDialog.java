/*
 * A bottom sheet that lists room members through ManagerNumberAdapter, with a search box that
 * filters them by user name. The dialog keeps userParamsList as the full list, and searches always
 * run against it. The update methods act only while the dialog is showing: they first store the
 * new list, then push it to the adapter only if no search is active. While a search is active, the
 * stored list is shown once the query is cleared. refreshTRTCParams and onRemoteUserLeaveRoom
 * forward to the adapter while the dialog is showing.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.libmysofttxrtc.R;
import com.zalrevio.libmysofttxrtc.TRTCPlayer;
import com.zalrevio.libmysofttxrtc.adapter.ManagerNumberAdapter;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ManagerNumberDialog extends QMUIBottomSheet {

    private final ManagerNumberAdapter managerNumberAdapter;
    List<TRTCUserParams> userParamsList;
    public ManagerNumberDialog(Context context, List<TRTCUserParams> userParamsList, String anchorId, ManagerNumberAdapter.Callback callback) {
        super(context);
        this.userParamsList = userParamsList;
        View view = LayoutInflater.from(context).inflate(R.layout.txrtc_manager_numbers, null);
        addContentView(view);
        //强行设置dialog高度 反射的实现方案！
        try {
            // If the field cannot be found or set, the exception is only printed and the sheet
            // keeps its default height.
            Field mHeightPercent = getRootView().getClass().getDeclaredField("mHeightPercent");
            mHeightPercent.setAccessible(true);
            mHeightPercent.setFloat(getRootView(), 0.9f);

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (getWindow()!=null){
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // A dim amount of zero leaves the screen behind the sheet undarkened.
            attributes.dimAmount = 0f;
            getWindow().setAttributes(attributes);

        }

        ImageView iv_close_manager = view.findViewById(R.id.iv_close_manager);
        iv_close_manager.setOnClickListener(v -> {
            dismiss();
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_manager_number);
        managerNumberAdapter = new ManagerNumberAdapter(userParamsList, anchorId);
        managerNumberAdapter.setCallback(callback);
        recyclerView.setAdapter(managerNumberAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        EditText editText = view.findViewById(R.id.et_search);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters again on every keystroke, always starting from the full stored list.
                String search = s.toString();
                performSearch(search);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            private void performSearch(String search) {
                // An empty query restores the full list and clears the search flag, which lets
                // later list updates reach the adapter again.
                if (TextUtils.isEmpty(search)){
                    managerNumberAdapter.setAdapterList(userParamsList);
                    managerNumberAdapter.notifyDataSetChanged();
                    managerNumberAdapter.setSearch(false);
                    return;
                }
                //搜索并过滤
                List<TRTCUserParams> data = new ArrayList<>();
                for (int i = 0 ; i < userParamsList.size() ; i++){
                    TRTCUserParams trtcUserParams = userParamsList.get(i);
                    // Null entries and entries with empty names are skipped. The match is a
                    // case-sensitive substring test, so "an" matches "Dan" but not "ANNA".
                    if (trtcUserParams!=null && !TextUtils.isEmpty(trtcUserParams.getUserName())){
                        if (trtcUserParams.getUserName().contains(search)){
                            data.add(trtcUserParams);
                        }
                    }
                }

                managerNumberAdapter.setAdapterList(data);
                managerNumberAdapter.setSearch(true);
                managerNumberAdapter.notifyDataSetChanged();
            }
        });


    }

    public void refreshTRTCParams(TRTCUserParams userParams) {
        if (managerNumberAdapter!=null && userParams!=null && isShowing()){
            managerNumberAdapter.refreshTRTCParams(userParams);
        }
    }

    public void notifyItemMoved(int fromPosition, int toPosition) {

        if (managerNumberAdapter!=null){
            if (!isShowing()){
                return;
            }

            // The positions are checked against the adapter's current count, so a move that falls
            // outside the rows now shown is ignored.
            if (fromPosition >= managerNumberAdapter.getItemCount()){
                return;
            }

            if (toPosition >= managerNumberAdapter.getItemCount()){
                return;
            }

            // Takes the shared list held by TRTCPlayer rather than a list passed in by the caller.
            this.userParamsList = TRTCPlayer.allUserParams;
            // While filtering, positions refer to the full list rather than the shown subset, so
            // the subset stays shown and no move is animated.
            if (managerNumberAdapter.isSearch()){
                return;
            }
            managerNumberAdapter.setAdapterList(TRTCPlayer.allUserParams);
            managerNumberAdapter.notifyItemMoved(fromPosition,toPosition);
        }
    }

    public void removeItem(int position, List<TRTCUserParams> userParamsList) {

        if (managerNumberAdapter!=null){
            if (!isShowing()){
                return;
            }
            this.userParamsList = userParamsList;
            if (managerNumberAdapter.isSearch()){
                return;
            }
            // Removes the row from the adapter's old list first, then hands the adapter the new
            // list.
            managerNumberAdapter.removeItem(position);
            managerNumberAdapter.setAdapterList(userParamsList);
        }
    }

    public void notifyItemInserted(List<TRTCUserParams> userParamsList) {
        if (managerNumberAdapter!=null){
            if (!isShowing()){
                return;
            }
            this.userParamsList = userParamsList;
            if (managerNumberAdapter.isSearch()){
                return;
            }
            managerNumberAdapter.setAdapterList(userParamsList);

            // The new member is taken to be the last entry of the list.
            managerNumberAdapter.notifyItemInserted(userParamsList.size()-1);
        }

    }

    public void notifyAll(List<TRTCUserParams> userParamsList) {
        if (managerNumberAdapter!=null){
            if (!isShowing()){
                return;
            }
            this.userParamsList = userParamsList;
            if (managerNumberAdapter.isSearch()){
                return;
            }
            managerNumberAdapter.setAdapterList(this.userParamsList);
            managerNumberAdapter.notifyDataSetChanged();
        }
    }

    public void onRemoteUserLeaveRoom(String userId) {

        if (managerNumberAdapter!=null){
            if (!isShowing()){
                return;
            }
            managerNumberAdapter.onRemoteUserLeaveRoom(userId);
        }

    }
}
