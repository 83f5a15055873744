/*
 * Mutable holder for one battery reading, a level and a charging flag, which the bridge module
 * copies into a JavaScript map.
 */
package nz.co.garlerex.intouch.externalScanner;

public final class BatteryInfo {

    private int level = 0;
    public int getLevel() { return this.level; }

    private boolean isCharging = false;
    public boolean getIsCharging() { return this.isCharging; }

    public void setLevel(int value) { this.level = value; }
    public void setIsCharging(boolean value) { this.isCharging = value; }

}
