// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message, null);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage(), cause(args));
    }
}
