/*
 * Maps the SDK's integer quality levels onto VideoLevel constants by position and picks the
 * matching portrait or landscape icon. getAvailableVideoLevels passes each reported level through
 * the clamping lookup in getCurrentVideoLevel. The icon arrays are indexed by the same ordinal, so
 * their order has to follow the constant order of VideoLevel.
 */
package com.zalrevio.libyingshi.util;

import com.zalrevio.libyingshi.R;
import com.zalrevio.libyingshi.bean.VideoLevel;

import java.util.ArrayList;
import java.util.List;

public class VideoLevelUtils {
    /**
     * Indexed by VideoLevel.ordinal(), so each array needs at least one entry per VideoLevel
     * constant, in constant order.
     */
    private static final int[] PORTRAIT_ICONS = {R.drawable.yingshi_ic_level_fluent, R.drawable.yingshi_ic_level_balanced,
            R.drawable.yingshi_ic_level_high, R.drawable.yingshi_ic_level_super};
    private static final int[] LANDSCAPE_ICONS = {R.drawable.yingshi_ic_level_fluent_land, R.drawable.yingshi_ic_level_balanced_land,
            R.drawable.yingshi_ic_level_high_land, R.drawable.yingshi_ic_level_super_land};

    /**
     * The level with the SDK's value; values outside the known range give the nearest level.
     */
    public static VideoLevel getCurrentVideoLevel(int level) {
        VideoLevel[] levels = VideoLevel.values();
        // Clamps into 0..length-1, so -1 gives levels[0] and any value past the last index gives
        // the last level.
        return levels[Math.max(0, Math.min(levels.length - 1, level))];
    }

    public static List<VideoLevel> getAvailableVideoLevels(List<Integer> qualityInfos) {
        List<VideoLevel> levels = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (qualityInfos != null) {
            for (Integer level : qualityInfos) {
                // Duplicates are kept, giving one level per entry; a null entry throws when it is
                // unboxed.
                levels.add(getCurrentVideoLevel(level));
            }
        }
        return levels;
    }

    public static int getVideoLevelImageResource(VideoLevel videoLevel, boolean landscape) {
        return (landscape ? LANDSCAPE_ICONS : PORTRAIT_ICONS)[videoLevel.ordinal()];
    }
}
