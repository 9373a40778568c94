/*
 * Base fragment for media pages. Subclasses supply a layout id and set up their views, while the
 * base inflates the layout, passes it to initViews and keeps the argument bundle across
 * recreation. The static callback field is shared by every fragment of every subclass.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalrevio.libmediapreviewer.MediaCallback;

public abstract class MediaBaseFragment extends Fragment {

    protected abstract int layoutId();

    protected abstract void initViews(View contentView);

    private Bundle parameters;

    private static final String KEY_PARAMETERS = "key_parameters";

    public static MediaCallback mediaCallback;

    /**
     * Creates the fragment through its public no-argument constructor and attaches the bundle as
     * arguments. If reflection fails, the stack trace is printed and null is returned, so callers
     * must check the result.
     */
    public static <T extends MediaBaseFragment> MediaBaseFragment newInstance(Class<T> clazz, Bundle parameters) {
        MediaBaseFragment fragment = null;
        try {
            fragment = clazz.newInstance();
            fragment.setArguments(parameters);
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (parameters != null) {
            outState.putBundle(KEY_PARAMETERS, parameters);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved copy is used. On first creation a missing argument bundle
        // becomes an empty one.
        if (savedInstanceState != null) {
            parameters = savedInstanceState.getBundle(KEY_PARAMETERS);
        } else {
            parameters = getArguments() == null ? new Bundle() : getArguments();
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutId(), container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    protected Bundle getParameters() {
        return parameters;
    }

    public static void setMediaCallback(MediaCallback mediaCallback) {
        MediaBaseFragment.mediaCallback = mediaCallback;
    }
}
