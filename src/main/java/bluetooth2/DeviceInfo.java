package bluetooth2;

/**
 * Plain holder returned in lists by CharUtils.parseTlvs.
 */
public final class DeviceInfo {
   public int type;
   public int length;
   public String name;
   public char flag;
   public char checksum;
}
