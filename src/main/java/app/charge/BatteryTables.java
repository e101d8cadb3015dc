/*
 * Holds fixed number tables: the two static methods build a new array on each call, while the
 * public static fields are shared by all callers and, not being final, can be reassigned or
 * edited.
 */
package app.charge;

public abstract class BatteryTables {

    public static long[] mode4Pattern() {
        return new long[] {15, 10};
    }


    /**
     * Nineteen entries, beginning with 0 and ending with 1000.
     */
    public static long[] mode2Pattern() {
        return new long[] {
                0,
                200,
                200,
                200,
                200,
                200,
                500,
                500,
                200,
                500,
                200,
                500,
                500,
                200,
                200,
                200,
                200,
                200,
                1000
        };
    }

    /**
     * Both arrays have five entries; MODE0_PATTERN rises by 100 from 0 to 400.
     */
    public static long[] MODE0_PATTERN = {0, 100, 200, 300, 400};
    public static long[] MODE1_PATTERN = { 150, 100, 100, 100, 50 };

    public static int MODE3_DURATION = 7000;
}
