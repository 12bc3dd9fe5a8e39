package com.soltefen.mobile.parser;

/**
 * Receives the events of a {@link JsonParser}. Every offset is an absolute index into the parsed
 * array.
 */
public interface JsonParserHandler {

    /**
     * An object member's key, before its value: the raw key bytes without the quotes (escapes are
     * not decoded).
     */
    void onKey(byte[] data, int offset, int length);

    /**
     * Every value as it starts, array elements included. A container's offset is its opening
     * bracket (length 1); a string's excludes the quotes.
     *
     * @param lineNumber the 1-based line the value starts on
     */
    void onValueStart(JsonParser.ValueType valueType, byte[] data, int offset, int length, int lineNumber);

    /**
     * An object member's value as it ends, once per {@link #onKey}, with that key's offset and
     * length. A string's value excludes the quotes; a container's covers it from bracket to
     * bracket. Array elements and the root value get none.
     */
    void onValueEnd(JsonParser.ValueType valueType, byte[] data, int keyOffset, int keyLength, int valueOffset, int valueLength);
}
