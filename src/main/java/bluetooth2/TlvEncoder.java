package bluetooth2;

import app.util.CharUtils;

public final class TlvEncoder {
    /** The tag followed by the length marker ("81" or "82"). */
    public static StringBuilder newBuilder(String tag, String lenIndex) {
        return CharUtils.newStringBuilder(tag).append(lenIndex);
    }
}
