/*
 * Unchecked wrapper holding only a cause, so checked failures can propagate without being
 * declared.
 */
package obretor.mrpc.common.exception;

public class MRpcException extends RuntimeException {
    public MRpcException(Throwable cause) {
        super(cause);
    }
}
