package fr.quentinklein.slt;

/**
 * Stand-in for the fr.quentinklein.slt library's settings (not served by Maven Central):
 * which providers LocationTracker listens to, how often, and how long it waits for a first fix.
 */
public class TrackerSettings {

    boolean useGPS = true;
    boolean useNetwork = true;
    boolean usePassive = true;
    long timeBetweenUpdates = 5 * 60 * 1000;
    float metersBetweenUpdates = 100;
    int timeout = -1;

    public TrackerSettings setUseGPS(boolean useGPS) {
        this.useGPS = useGPS;
        return this;
    }

    public TrackerSettings setUseNetwork(boolean useNetwork) {
        this.useNetwork = useNetwork;
        return this;
    }

    public TrackerSettings setUsePassive(boolean usePassive) {
        this.usePassive = usePassive;
        return this;
    }

    public TrackerSettings setTimeBetweenUpdates(long timeBetweenUpdates) {
        this.timeBetweenUpdates = timeBetweenUpdates;
        return this;
    }

    public TrackerSettings setMetersBetweenUpdates(float metersBetweenUpdates) {
        this.metersBetweenUpdates = metersBetweenUpdates;
        return this;
    }

    /** Milliseconds to wait for the first location before onTimeout; -1 waits for ever. */
    public TrackerSettings setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
