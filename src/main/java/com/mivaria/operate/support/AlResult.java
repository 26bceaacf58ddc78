/*
 * An immutable result handed to AlListener callbacks, with shared OK and BAD constants for
 * outcomes that carry no data.
 */
package com.mivaria.operate.support;

/**
 * The outcome of an SDK operation: a code, whether it succeeded, a message and optional data.
 */
public class AlResult<T> {

    /**
     * Code 0 stands for success and -1 for failure, the same -1 that Request uses for I/O errors.
     */
    public static final AlResult<Void> OK = new AlResult<>(0, true, "");

    public static final AlResult<Void> BAD = new AlResult<>(-1, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * @param messageRes a string resource id, resolved at once.
     */
    public AlResult(int code, boolean success, int messageRes) {
        // The text is looked up through Res during construction, so AlContext.init must have run
        // first.
        this(code, success, Res.getString(messageRes), null);
    }

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * Copies code, flag and message of another result, with new data.
     */
    public AlResult(AlResult<?> from, T data) {
        // Passes an outcome on under another data type, e.g. Request turns a failed Response
        // result into a model result with null data.
        this(from.code, from.success, from.message, data);
    }

    public boolean success() {
        return success;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }
}
