// Stand-in for the platform's kd.bos.exception.ErrorCode.
package kd.bos.exception;

public class ErrorCode {
    private final String code;

    public ErrorCode(String code) {
        this.code = code;
    }
}
