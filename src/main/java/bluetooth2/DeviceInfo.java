package bluetooth2;

/**
 * Plain holder returned in lists by CharUtils.parseTlvs: one TLV entry.
 */
public final class DeviceInfo {
   public int tagLength;
   public int length;
   public String value;
   public char tag2;
   public char tag;
}
