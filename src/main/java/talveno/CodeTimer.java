/*
 * Accumulates wall-clock time in nanoseconds under named steps and reports each step and the
 * overall elapsed time in milliseconds. Each addTime call charges the time since the previous
 * call, or since construction, to its key. Keys keep first-use order for the summary. A static map
 * lets callers share one timer per name through getTimer.
 */
package talveno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeTimer {
    private long previousTime;
    private long startTime;
    private String name;
    private Map<String, Long> values;
    private List<String> keys;

    public CodeTimer(String name) {
        this.name = name;
        this.previousTime = System.nanoTime();
        startTime = previousTime;
        values = new HashMap<>();
        keys = new ArrayList<>();
        enabled = true;
    }

    public void addTime(String key) {
        if (!enabled)
            return;
        // previousTime is left unchanged while disabled, so the first interval recorded after
        // re-enabling also covers the disabled span.
        long currentTime = System.nanoTime();
        long difference = currentTime - previousTime;
        Long currentValueObject = values.get(key);
        long currentValue = 0;
        if (currentValueObject != null) {
            currentValue = currentValueObject.longValue();
        }
        else
            keys.add(key);
        long newValue = currentValue + difference;
        values.put(key, newValue);
        previousTime = currentTime;
    }

    public String getSummary() {
        String result = "Timer for " + this.name + "\n";
        for (String key : keys) {
            // Integer division truncates nanoseconds to whole milliseconds, e.g. 2,500,000 ns
            // prints as 2.
            result += key + ":" + (values.get(key)/1000/1000) + "\n";
        }
        result += "Total time: " + ((System.nanoTime()-startTime)/1000/1000)+"\n";
        return result;
    }

    public String toString() {
        return getSummary();
    }

    public static CodeTimer getTimer(String name) {
        CodeTimer result = timers.get(name);
        if (result == null) {
            result = new CodeTimer(name);
            timers.put(name, result);
        }
        return result;
    }

    private static Map<String, CodeTimer> timers = new HashMap<>();
    private boolean enabled;
    public static CodeTimer global;

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

}
