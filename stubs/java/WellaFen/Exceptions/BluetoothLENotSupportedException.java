// Stand-in for the breathalyzer device SDK: thrown when the device API cannot be made.
package WellaFen.Exceptions;

public class BluetoothLENotSupportedException extends Exception {
    public BluetoothLENotSupportedException() {
        super("This phone does not support Bluetooth Low Energy");
    }
}
