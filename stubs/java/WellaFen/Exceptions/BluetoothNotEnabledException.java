// Stand-in for the breathalyzer device SDK: thrown when the device API cannot be made.
package WellaFen.Exceptions;

public class BluetoothNotEnabledException extends Exception {
    public BluetoothNotEnabledException() {
        super("Bluetooth is not enabled");
    }
}
