package app.charge;

public abstract class BatteryTables {

    public static long[] defaultIntervals() {
        return new long[] {15, 10};
    }


    /**
     * 19 entries, the first being 0.
     */
    public static long[] intervalTable() {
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
     * Both arrays have five entries; thresholdsA rises by 100 from 0 to 400.
     */
    public static long[] thresholdsA = {0, 100, 200, 300, 400};
    public static long[] thresholdsB = { 150, 100, 100, 100, 50 };

    /**
     * 7000 ms is 7 seconds.
     */
    public static int cutoffMs = 7000;
}
