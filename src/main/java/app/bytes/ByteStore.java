package app.bytes;

/**
 * Stores a byte array.
 */
public interface ByteStore {

    /**
     * Returns the stored bytes.
     */
    byte[] getBytes();

    /**
     * Puts bytes from a range of the given array into the store.
     */
    void putBytes(byte[] bytes, int offset, int length);
}
