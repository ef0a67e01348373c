// Stand-in for the platform's kd.bos.exception.BosErrorCode: the error codes the licence code throws.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode configNotFound = new ErrorCode("bos.configNotFound");
    public static final ErrorCode configParseException = new ErrorCode("bos.configParseException");
}
