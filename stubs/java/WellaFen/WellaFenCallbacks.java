// Stand-in for the breathalyzer device SDK: the events the device reports, always on the main thread.
package WellaFen;

public interface WellaFenCallbacks {
    void connected(String deviceName);
    void batteryLevel(int level);          // 0 (critical) to 3 (full)
    void countdown(int secondsLeft);       // warm-up before the blow, down to 1
    void blowNow();
    void blowProgress(float progress);     // fraction of the blow done, up to 1
    void analyzing();
    void results(float bac);
    void error(String message);            // the device stopped; it is disconnected
}
