/*
 * Measures elapsed time within a flow: createData stamps a start time, and each recordData call
 * logs the milliseconds since that stamp for a named point.
 */
package net.talveren.asdk.core.analytics.performance;

import android.os.SystemClock;

import net.talveren.asdk.core.GLog;

/**
 * Times the points of a flow and logs them.
 */
public class PerformanceIndexMap {
    private static final String TAG = "Performance";

    public enum PerformanceFlowIndex {
        PAYMENT_DEPOSIT_IAB,
        PAYMENT_HISTORY
    }

    public static class PerformanceData {
        private final PerformanceFlowIndex mFlow;
        /**
         * elapsedRealtime is monotonic, so the start stays comparable even if the wall clock
         * changes.
         */
        private final long mStart = SystemClock.elapsedRealtime();

        PerformanceData(PerformanceFlowIndex flow) {
            mFlow = flow;
        }
    }

    public PerformanceData createData(PerformanceFlowIndex flow) {
        return new PerformanceData(flow);
    }

    /**
     * For example, data made at 1000 ms and recorded at 1250 ms for point "load" logs
     * "PAYMENT_HISTORY load +250ms".
     */
    public void recordData(PerformanceData data, String point) {
        GLog.d(TAG, data.mFlow + " " + point + " +"
                + (SystemClock.elapsedRealtime() - data.mStart) + "ms");
    }
}
