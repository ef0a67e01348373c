// Stand-in for the platform's kd.bos.exception.KDBizException: a business error.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
