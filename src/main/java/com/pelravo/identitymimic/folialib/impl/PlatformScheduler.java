package com.pelravo.identitymimic.folialib.impl;

/**
 * Platform-aware scheduler interface based on the server implementation.
 */
public interface PlatformScheduler extends ServerImplementation {

}
