// Stand-in for outside code: android.javax.naming.InvalidNameException (checked, as in javax.naming).
package android.javax.naming;

public class InvalidNameException extends Exception {
    public InvalidNameException(String message) {
        super(message);
    }
}
