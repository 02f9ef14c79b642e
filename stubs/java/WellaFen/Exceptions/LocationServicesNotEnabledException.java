// Stand-in for the breathalyzer device SDK: thrown when the device API cannot be made.
package WellaFen.Exceptions;

public class LocationServicesNotEnabledException extends Exception {
    public LocationServicesNotEnabledException() {
        super("Location services are not enabled");
    }
}
