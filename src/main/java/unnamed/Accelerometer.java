package unnamed;

/**
 * The device's acceleration sensor. MIDP offers no sensor and the host has none, so this only
 * marks the sensor as open (Application.openAccelerometer) and reports no readings.
 */
public class Accelerometer {
}
