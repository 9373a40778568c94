/*
 * Shows short toast messages, either with a given context or with the context stored at
 * construction.
 */
package com.zalrevio.streamlib.player;

import android.content.Context;
import android.widget.Toast;

public class PlayerHelper {
    private Context mContext;

    public PlayerHelper(Context context) {
        mContext = context;
    }

    public static void toast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void toast(CharSequence msg) {
        toast(mContext, msg);
    }
}
