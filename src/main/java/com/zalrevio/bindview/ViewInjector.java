/*
 * Wires an activity to its layout by reflection, following the naming rules in the class comment.
 * inject first sets the content view, then fills fields from it, then walks the view tree once to
 * attach click listeners. Views added after inject therefore get no listener.
 */
package com.zalrevio.bindview;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Binds an activity to its layout by name, snake_case throughout:
 * <ul>
 * <li>the layout is the class's simple name (CordovaWebActivity: layout cordova_web_activity);</li>
 * <li>each View field mFooBar gets the view with id foo_bar;</li>
 * <li>a click on a view with an id that the layout marks clickable calls the activity's public
 * onClick(String) with that id's name.</li>
 * </ul>
 */
public final class ViewInjector {

    private ViewInjector() {
    }

    public static void inject(final Activity activity) {
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        activity.setContentView(res.getIdentifier(snakeCase(activity.getClass().getSimpleName()), "layout", pkg));
        for (Field field : activity.getClass().getDeclaredFields()) {
            // Only fields declared on the activity's own class are seen, not inherited ones, and
            // only names starting with m.
            if (!View.class.isAssignableFrom(field.getType()) || !field.getName().startsWith("m")) {
                continue;
            }
            int id = res.getIdentifier(snakeCase(field.getName().substring(1)), "id", pkg);
            // A field with no matching id is left as it was.
            if (id != 0) {
                try {
                    field.setAccessible(true);
                    field.set(activity, activity.findViewById(id));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        try {
            // getMethod finds only a public onClick(String), inherited ones included; without one,
            // no listener is set.
            bindClicks(activity, activity.getClass().getMethod("onClick", String.class),
                    activity.findViewById(android.R.id.content));
        } catch (NoSuchMethodException e) {
            // no click handler
        }
    }

    private static void bindClicks(final Activity activity, final Method onClick, View view) {
        // A view with no id, or one that is not clickable, is skipped, but its children are still
        // walked.
        if (view.getId() != View.NO_ID && view.isClickable()) {
            // The id's name is looked up once, when the listener is bound.
            final String name = activity.getResources().getResourceEntryName(view.getId());
            view.setOnClickListener(v -> {
                try {
                    onClick.invoke(activity, name);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Errors thrown inside onClick reach the caller wrapped in
                    // IllegalStateException.
                    throw new IllegalStateException(e);
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                bindClicks(activity, onClick, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String snakeCase(String name) {
        // CordovaWebActivity becomes Cordova_Web_Activity, then cordova_web_activity. Runs of
        // capitals are not split: URLBar gives urlbar.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
