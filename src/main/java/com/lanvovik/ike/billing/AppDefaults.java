/*
 * Holds app-wide constants and tunable values as static fields: resource ids for list names and
 * themes, per-slot default reminder settings, animation and onboarding timings, and lookup tables
 * for repeat modes, week days, days of month and minutes. PreferenceStore falls back to the
 * reminder arrays here, at the same slot index, when a preference has no stored value. Fields
 * without final can be reassigned at run time by any caller. RepeatMode maps its constants to and
 * from the int codes that are stored for them.
 */
package com.lanvovik.ike.billing;

import android.os.Build;

import com.lanvovik.ike.R;
import com.lanvovik.ike.data.stats.TimeReminder;

public class AppDefaults {
    /**
     * A string resource id, not the text itself; it must be resolved through Resources before
     * display.
     */
    public static int DEFAULT_LIST_NAME = R.string.list_default;
    public static int[] LIST_NAMES = {R.string.list_home, R.string.list_work};

    /**
     * Five parallel slots per default reminder, so slot i of every REMINDER_ array describes one
     * reminder; slot 0 is enabled and the other four are off.
     */
    public static final boolean[] REMINDER_SET_DEFAULTS = {true, false, false, false, false};
    public static final int[] REMINDER_TIME_VALUE_DEFAULTS = {0, 0, 0, 0, 0};
    public static final int[] REMINDER_TIME_UNIT_DEFAULTS = {0, 0, 0, 0, 0};
    /**
     * Only slot 0 uses TimeReminder.NO_TIME for hour and minute; the unused slots hold plain
     * zeros.
     */
    public static final int[] REMINDER_HOUR_DEFAULTS = {TimeReminder.NO_TIME, 0, 0, 0, 0};
    public static final int[] REMINDER_MINUTE_DEFAULTS = {TimeReminder.NO_TIME, 0, 0, 0, 0};

    /**
     * Same five-slot layout for all-day reminders; only slot 0 is on.
     */
    public static final boolean[] ALL_DAY_SET_DEFAULTS = {true, false, false, false, false};
    public static final int[] ALL_DAY_TIME_VALUE_DEFAULTS = {0, 0, 0, 0, 0};
    /**
     * Slot 0 has unit code 2, hour 9 and minute 0; all the other slots are zero.
     */
    public static final int[] ALL_DAY_TIME_UNIT_DEFAULTS = {2, 0, 0, 0, 0};
    public static final int[] ALL_DAY_HOUR_DEFAULTS = {9, 0, 0, 0, 0};
    public static final int[] ALL_DAY_MINUTE_DEFAULTS = {0, 0, 0, 0, 0};

    /**
     * Parallel to THEME_NAMES: entry i here is the colour array for the name at index i there, and
     * both hold 15 entries, so a theme must be added or removed at the same position in both.
     */
    public static final int[] THEME_ARRAYS = {R.array.theme_classic,
            R.array.theme_campaign,
            R.array.theme_ice_cream,
            R.array.theme_light,
            R.array.theme_lumberjack,
            R.array.theme_september,
            R.array.theme_seapunk,
            R.array.theme_mid_mod,
            R.array.theme_merry_mary,
            R.array.theme_jungle_tea,
            R.array.theme_cool_gray,
            R.array.theme_astronaut,
            R.array.theme_after_hours,
            R.array.theme_ew,
            R.array.theme_forest};

    public static final int[] THEME_NAMES = {R.string.str_theme_classic,
            R.string.str_theme_campaign,
            R.string.str_theme_ice_cream,
            R.string.str_theme_light,
            R.string.str_theme_lumberjack,
            R.string.str_theme_september,
            R.string.str_theme_seapunk,
            R.string.str_theme_mid_mod,
            R.string.str_theme_merry_mary,
            R.string.str_theme_jungle_tea,
            R.string.str_theme_cool_gray,
            R.string.str_theme_astronaut,
            R.string.str_theme_after_hours,
            R.string.str_theme_ew,
            R.string.str_theme_forest};

    /**
     * Stored as a fraction from 0 to 1, not as a percent.
     */
    public static float shadeAlpha = 0.18f; // 18%
    public static long animationScale = 1L;
    public static boolean antiAlias = false;
    // true on API levels above 23
    public static final boolean supportsNewApi = Build.VERSION.SDK_INT > 23;

    public static String[] keyChunks = {"YOUR_PLAY_LICENSE_KEY_PART_1",
            "YOUR_PLAY_LICENSE_KEY_PART_2",
            "YOUR_PLAY_LICENSE_KEY_PART_3",
            "YOUR_PLAY_LICENSE_KEY_PART_4"};

    public static long themeOnboardAfterUses = 10L;

    public static int onboardRevealDelay = 300;
    public static int onboardRevealDuration = 400;
    public static int onboardFadeInDelay = 450;

    public static int onboardFadeInDuration = 250;
    public static int onboardFadeOutDuration = 300;

    /**
     * Each constant carries the int code that is stored for it, from -1 for no repeat to 3 for
     * yearly.
     */
    public enum RepeatMode {
        REPEAT_NONE(-1), REPEAT_EVERY_DAY(0), REPEAT_EVERY_WEEK(1),
        REPEAT_EVERY_MONTH(2), REPEAT_EVERY_YEAR(3);
        /**
         * Assigned only in the constructor, so each constant's code is fixed once the enum is
         * loaded.
         */
        private int code;
        RepeatMode(int i) {
            this.code = i;
        }
        /**
         * Returns the code of the given constant; the default branch is not reached by the five
         * current constants. A null mode throws NullPointerException, because Java switches on
         * enums throw on null.
         */
        public static int toCode(RepeatMode mode) {
            switch (mode) {
                case REPEAT_NONE:
                    return REPEAT_NONE.code;
                case REPEAT_EVERY_DAY:
                    return REPEAT_EVERY_DAY.code;
                case REPEAT_EVERY_WEEK:
                    return REPEAT_EVERY_WEEK.code;
                case REPEAT_EVERY_MONTH:
                    return REPEAT_EVERY_MONTH.code;
                case REPEAT_EVERY_YEAR:
                    return REPEAT_EVERY_YEAR.code;
                default:
                    return REPEAT_NONE.code;
            }
        }
        /**
         * Inverse of toCode, so fromCode(toCode(m)) gives back m; any unknown code, for example 7
         * or -5, falls back to REPEAT_NONE instead of failing.
         */
        public static RepeatMode fromCode(int i) {
            switch (i) {
                case -1:
                    return REPEAT_NONE;
                case 0:
                    return REPEAT_EVERY_DAY;
                case 1:
                    return REPEAT_EVERY_WEEK;
                case 2:
                    return REPEAT_EVERY_MONTH;
                case 3:
                    return REPEAT_EVERY_YEAR;
                default:
                    return REPEAT_NONE;
            }
        }
    }

    /**
     * The same seven days with two numbering bases: weekDaysOneBased[i] always equals
     * weekDaysZeroBased[i] + 1.
     */
    public static int[] weekDaysOneBased = {1, 2, 3, 4, 5, 6, 7};
    public static int[] weekDaysZeroBased = {0, 1, 2, 3, 4, 5, 6};

    /**
     * Boxed Integer values from 1 to 30; the table has no entry for 31.
     */
    public static Integer[] dayOfMonthOptions = {1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30};

    /**
     * Boxed Integer values from 0 to 60 inclusive, which is 61 entries.
     */
    public static Integer[] minuteOptions = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
            44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
}
