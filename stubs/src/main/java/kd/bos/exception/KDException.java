// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.exception;

/** A platform error: its message is the error code's; a Throwable among the arguments is its cause. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage(), cause(args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage(), cause);
    }

    protected KDException(String message, Throwable cause) {
        super(message, cause);
    }

    static Throwable cause(Object[] args) {
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }
}
