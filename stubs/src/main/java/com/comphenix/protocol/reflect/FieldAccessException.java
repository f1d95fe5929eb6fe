package com.comphenix.protocol.reflect;

/** Stand-in for ProtocolLib's FieldAccessException: a packet field that cannot be read or written. */
public class FieldAccessException extends RuntimeException {

    public FieldAccessException(String message) {
        super(message);
    }

    public FieldAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
