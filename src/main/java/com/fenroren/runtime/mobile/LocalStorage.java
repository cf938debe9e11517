package com.fenroren.runtime.mobile;

/**
 * Storage that the host app hands to the runtime. Values are raw bytes kept under a string key.
 */
public interface LocalStorage {
byte[] get(String key);
void set(String key, byte[] value);
}
