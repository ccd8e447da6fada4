// Replacement for br.com.meldaria.sascomm.PingStatistics (outside platform code), written from its callers.
package br.com.meldaria.sascomm;

import java.sql.Timestamp;

/**
 * Statistics of the pings to the licence server (interval between pings, in ms). With the licence server
 * stand-in ({@link SASComm}) no ping happens, so they stay empty unless {@link #ping()} is called.
 */
public final class PingStatistics {

    /** Told of each ping and of each new minimum or maximum interval. */
    public interface PingListener {
        void onRegistry();

        void onUnregistry();

        void onPing(int interval, Timestamp time);

        void onMinInterval(int interval, Timestamp time);

        void onMaxInterval(int interval, Timestamp time);
    }

    private static PingListener listener;
    private static long count;
    private static long totalInterval;
    private static int lastInterval;
    private static Timestamp lastPingTime;
    private static int minInterval;
    private static Timestamp minIntervalTime;
    private static int maxInterval;
    private static Timestamp maxIntervalTime;

    private PingStatistics() {
    }

    /** Starts the statistics over. */
    public static synchronized void initialize() {
        count = 0;
        totalInterval = 0;
        lastInterval = 0;
        lastPingTime = null;
        minInterval = 0;
        minIntervalTime = null;
        maxInterval = 0;
        maxIntervalTime = null;
    }

    public static synchronized void registryListener(PingListener newListener) {
        unregistryListener();
        listener = newListener;
        if (listener != null) {
            listener.onRegistry();
        }
    }

    public static synchronized void unregistryListener() {
        if (listener != null) {
            PingListener old = listener;
            listener = null;
            old.onUnregistry();
        }
    }

    /** Records a ping now. */
    public static synchronized void ping() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (lastPingTime != null) {
            int interval = (int) (now.getTime() - lastPingTime.getTime());
            lastInterval = interval;
            count++;
            totalInterval += interval;
            if (listener != null) {
                listener.onPing(interval, now);
            }
            if (minIntervalTime == null || interval < minInterval) {
                minInterval = interval;
                minIntervalTime = now;
                if (listener != null) {
                    listener.onMinInterval(interval, now);
                }
            }
            if (maxIntervalTime == null || interval > maxInterval) {
                maxInterval = interval;
                maxIntervalTime = now;
                if (listener != null) {
                    listener.onMaxInterval(interval, now);
                }
            }
        }
        lastPingTime = now;
    }

    public static synchronized long getPingAvg() {
        return count == 0 ? 0 : totalInterval / count;
    }

    public static synchronized int getLastInterval() {
        return lastInterval;
    }

    public static synchronized Timestamp getLastPingTime() {
        return lastPingTime;
    }

    public static synchronized int getMinInterval() {
        return minInterval;
    }

    public static synchronized Timestamp getMinIntervalTime() {
        return minIntervalTime;
    }

    public static synchronized int getMaxInterval() {
        return maxInterval;
    }

    public static synchronized Timestamp getMaxIntervalTime() {
        return maxIntervalTime;
    }
}
