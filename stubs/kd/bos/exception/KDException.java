// Stand-in for the platform's kd.bos.exception.KDException: an unchecked error with a code and a formatted message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        this(null, message);
    }

    public KDException(ErrorCode errorCode, String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
