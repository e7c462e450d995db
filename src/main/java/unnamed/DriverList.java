/*
 * Loads a table of driver records from the "drivers" resource into DriverStats objects, one per
 * record, and keeps the most recently constructed list reachable through a static accessor.
 * loadDrivers has to run before driverAt, since it is what allocates the arrays; rankedDrivers is
 * sized to match the driver count but is not filled here.
 */
package unnamed;

public final class DriverList {
    private static DriverList instance;
    public ByteStringBuilder buffer;
    public int count;
    public DriverStats current;
    public int driverCount;
    public DriverStats[] drivers;
    public DriverStats[] rankedDrivers;

    public DriverList() {
        // The constructor publishes itself, so getInstance returns null until a DriverList is
        // built, and the latest one after that.
        instance = this;
    }

    public static DriverList getInstance() {
        return instance;
    }

    public final boolean loadDrivers() {
        AssetManager assets;
        (assets = AssetManager.getInstance()).openResource("drivers", "txt");
        // The leading integer is read and dropped so the stream lands on the driver count.
        assets.readInt();
        this.driverCount = assets.readInt();
        this.drivers = new DriverStats[this.driverCount];
        this.rankedDrivers = new DriverStats[this.driverCount];
        this.buffer = new ByteStringBuilder(64);

        for(int i = 0; i < this.driverCount; ++i) {
            this.drivers[i] = new DriverStats();
            // Each record is a fixed sequence of strings and integers, so every read must stay in
            // this order; skipping or reordering one misaligns every later driver.
            assets.readString(this.buffer, 63);
            this.drivers[i].nameLabel = this.buffer.toString();
            assets.readString(this.buffer, 5);
            this.drivers[i].carNumberLabel = this.buffer.toString();
            assets.readString(this.buffer, 8);
            this.buffer.toString();
            assets.readString(this.buffer, 8);
            this.drivers[i].spriteLabel = this.buffer.toString();
            this.drivers[i].baseStats[0] = assets.readInt();
            this.drivers[i].baseStats[1] = assets.readInt();
            this.drivers[i].baseStats[2] = assets.readInt();
            this.drivers[i].baseStats[3] = assets.readInt();
            this.drivers[i].baseStats[4] = assets.readInt();
            this.drivers[i].baseStats[5] = assets.readInt();
            this.drivers[i].baseStats[6] = assets.readInt();
            // resetStats runs only after all seven base values are in place, so it sees the
            // complete set.
            this.drivers[i].resetStats();
            assets.readInt();
            this.buffer.reset();
            assets.readString(this.buffer, 64);
            this.drivers[i].teamLabel = this.buffer.toString();
            this.buffer.reset();
            assets.readString(this.buffer, 64);
            this.drivers[i].townLabel = this.buffer.toString();
            // level is the record's position in the file, 0 for the first driver.
            this.drivers[i].level = i;
        }

        assets.closeResource();
        return true;
    }

    public final DriverStats driverAt(int index) {
        return this.drivers[index];
    }
}
