// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    /** The code names the error for logs; the message is what the user sees. */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
