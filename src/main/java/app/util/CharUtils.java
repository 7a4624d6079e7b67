/*
 * Static helpers for a card reader's byte protocol and some Android chores. parseTlvs splits a
 * BER-TLV reply into DeviceInfo entries, and entriesToMap turns those into a map keyed by each
 * tag's hex. buildPackageOrder frames a command with a packed length and an XOR check byte. The
 * byte and hex converters treat each char as one byte, so chars above 0xFF lose their high bits.
 */
package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import app.swipe.CardRecord;

import bluetooth2.DeviceInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CharUtils {

    /**
     * Mode 0 decodes each value from hex to a string, mode 1 decodes it to unsigned chars,
     * any other mode keeps the hex text.
     */
    public static Map<String, String> entriesToMap(ArrayList<DeviceInfo> deviceInfo, int mode) {
        // A null list gives null rather than an empty map, so callers must check for it.
        if (deviceInfo == null) {
            return null;
        }
        HashMap hashMap = new HashMap();
        for (int index = 0; index < deviceInfo.size(); index++) {
            DeviceInfo entry = deviceInfo.get(index);
            // Only entries with a tag length of 1 or 2 get a key; any other value is skipped.
            int type = entry.tagLength;
            char tag = entry.tag;
            char tag2 = entry.tag2;
            int length = entry.length;
            String value = entry.value;
            // Values from parseTlvs are even-length hex, as hexToBytes needs. Mode 0 decodes with
            // the platform default charset, and mode 1 maps each byte to the char with the same
            // number.
            if (mode == 0) {
                value = new String(hexToBytes(value));
            } else if (mode == 1) {
                value = new String(toUnsignedChars(hexToBytes(value)));
            }
            Log.d("AFCharUtils", "tLen::" + type + ">>>T::" + Integer.toHexString(tag) + ">>>T2::" + Integer.toHexString(tag2) + ">>>L::" + length + ">>>V::" + value);
            // Keys are the tag bytes in uppercase hex: tag 0x9F with tag2 0x02 gives "9F02", and
            // tag 0x5A alone gives "5A". A later entry with the same key replaces the earlier
            // value.
            if (type == 1) {
                hashMap.put(bytesToHex(toBytes("" + tag)), value);
            } else if (type == 2) {
                hashMap.put(bytesToHex(toBytes("" + tag + tag2)), value);
            }
        }
        return hashMap;
    }

    /**
     * Appends the hex to the caller's builder, so its earlier contents are logged too and the
     * builder keeps the text afterwards.
     */
    public static void appendHexLog(byte[] bytes, StringBuilder sb, String tag) {
        sb.append(bytesToHex(bytes));
        Log.d(tag, sb.toString());
    }

    /**
     * Frames a packet as "AF" + header + data + 0x03 + LRC, where the LRC is the XOR of header and data.
     */
    public static byte[] buildPackageOrder(char unused1, char unused2, char unused3, char command1, char command2, char command3, byte[] data, char unused4) {
        // Data bytes plus 4 are written in decimal, padded to four digits and read back as hex,
        // giving two packed-BCD bytes: 12 data bytes give "16", then "0016", then 0x00 0x16.
        String lengthText = "" + ((data == null ? 0 : data.length) + 4);
        int length = lengthText.length();
        for (int digits = length; digits < 4; digits++) {
            lengthText = concat("0", lengthText);
        }
        char[] lengthChars = toUnsignedChars(hexToBytes(lengthText));
        // The header is six bytes: the two length bytes, '/', then the three command chars, each
        // cut to its low byte by toBytes.
        byte[] header = toBytes("" + lengthChars[0] + lengthChars[1] + "/" + command1 + command2 + command3);
        int headerLength = header.length;
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        int bodyLength = headerLength + dataLength;
        byte[] body = new byte[bodyLength];
        System.arraycopy(header, 0, body, 0, headerLength);
        if (data != null) {
            System.arraycopy(data, 0, body, headerLength, dataLength);
        }
        // The check byte is the XOR of header and data only; the "AF" start and the 0x03 end are
        // left out. For body bytes 0x12 and 0x34 it is 0x26.
        char lrc = 0;
        for (int index = 0; index < bodyLength; index++) {
            lrc = (char) ((lrc ^ (body[index] & 0xff)) & 255);
        }
        Log.d("AFPackageOrder", "cLrc::" + lrc + ">>>(int) cLrc::" + ((int) lrc));
        byte[] start = toBytes("AF");
        int startLength = start.length;
        byte[] tail = toBytes("" + ((char) 3) + lrc);
        int tailLength = tail.length;
        int dataOffset = startLength + headerLength;
        int tailOffset = dataOffset + dataLength;
        // Layout is 2 start bytes, 6 header bytes, the data and 2 tail bytes, so 12 data bytes
        // make a 22-byte packet.
        byte[] packet = new byte[tailLength + tailOffset];
        System.arraycopy(start, 0, packet, 0, startLength);
        System.arraycopy(header, 0, packet, startLength, headerLength);
        if (data != null) {
            System.arraycopy(data, 0, packet, dataOffset, dataLength);
        }
        System.arraycopy(tail, 0, packet, tailOffset, tailLength);
        return packet;
    }

    public static HashMap logAndCreateMap(String tag, String message) {
        Log.d(tag, message);
        return new HashMap();
    }

    /**
     * Matches on the code field, ignoring case. Value and list must be non-null, and a record
     * whose code is null never matches.
     */
    public static boolean containsCode(String value, List<CardRecord> list) {
        for (CardRecord cardRecord : list) {
            if (value.equalsIgnoreCase(cardRecord.code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the permission is granted and its app op, if any, is allowed, -1 when it is
     * denied or no package is found, and -2 when the app op is refused.
     */
    public static int checkAppPermission(Context context, String permission) {
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        if (context.checkPermission(permission, myPid, myUid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        // A permission with no matching app op is judged on the check above alone. permissionToOp
        // and getSystemService(Class) need API level 23.
        String permissionToOp = AppOpsManager.permissionToOp(permission);
        if (permissionToOp == null) {
            return 0;
        }
        // Without a package name from the context, the first package sharing this uid is used.
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        // noteProxyOpNoThrow records the op use; any mode but MODE_ALLOWED counts as denied.
        return context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(permissionToOp, packageName) != AppOpsManager.MODE_ALLOWED ? -2 : 0;
    }

    /**
     * Parses a BER-TLV byte sequence; tags starting with 0x5F, 0x9F or 0xDF take two bytes.
     */
    public static ArrayList<DeviceInfo> parseTlvs(byte[] bytes) {
        char tagLength;
        // Any exception, such as a null array or a read past the end of the input, is caught and
        // turned into null.
        try {
            ArrayList<DeviceInfo> arrayList = new ArrayList<>();
            int length = bytes.length;
            char tag2 = 0;
            int offset = 0;
            while (offset < length) {
                int pos = offset + 1;
                char tag = (char) (bytes[offset] & 255);
                if (tag == 159 || tag == 223 || tag == 95) {
                    // If this first tag byte is the last byte of the input, this read throws and
                    // the method returns null through the catch.
                    tag2 = (char) (bytes[pos] & 255);
                    pos++;
                    tagLength = 2;
                } else {
                    tagLength = 1;
                }
                if (pos >= length) {
                    Log.e("AFCharUtils", "strLen::" + length + ">>>curIndex::" + pos);
                    return null;
                }
                int valueStart = pos + 1;
                // Long-form lengths: 0x81 takes the next byte as the length, and 0x82 takes the
                // next two big-endian, so 82 01 04 means 260 value bytes. Any other first byte is
                // itself the length.
                int valueLength = bytes[pos] & 255;
                if (valueLength == 129) {
                    valueLength = bytes[valueStart] & 255;
                    valueStart++;
                } else if (valueLength == 130) {
                    int next = valueStart + 1;
                    int high = (bytes[valueStart] & 255) << 8;
                    valueStart = next + 1;
                    valueLength = high + (bytes[next] & 255);
                }
                Log.d("AFCharUtils", "t::" + Integer.toHexString(tag) + ">>>l::" + valueLength);
                // Example: 9F 02 02 12 34 yields tag 0x9F, tag2 0x02, length 2 and value "1234",
                // and the next entry starts at offset 5.
                int end = valueStart + valueLength;
                // A value that runs past the input makes the whole parse fail, not just this
                // entry.
                if (end > length) {
                    Log.e("AFCharUtils", "strLen::" + length + ">>>curIndex::" + valueStart + ">>>len::" + valueLength);
                    return null;
                }
                byte[] valueBytes = new byte[valueLength];
                System.arraycopy(bytes, valueStart, valueBytes, 0, valueLength);
                String value = bytesToHex(valueBytes);
                Log.d("AFCharUtils", "v::" + value);
                DeviceInfo deviceInfo = new DeviceInfo();
                // tag2 keeps the previous two-byte tag's second byte when the current tag is one
                // byte.
                deviceInfo.tagLength = tagLength;
                deviceInfo.tag = tag;
                deviceInfo.tag2 = tag2;
                deviceInfo.length = valueLength;
                deviceInfo.value = value;
                arrayList.add(deviceInfo);
                offset = end;
            }
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For example, 10 and 3 give 3.33, and 2 and 3 give 0.67; the scale-2 BigDecimal is then
     * narrowed to float.
     */
    public static float divideToFloat(double dividend, double divisor) {
        // Rounded HALF_UP to two decimals; going through Double.toString keeps 0.1 as
        // 0.1 rather than its binary expansion, and a zero divisor throws.
        return new BigDecimal(Double.toString(dividend)).divide(new BigDecimal(Double.toString(divisor)), 2, RoundingMode.HALF_UP).floatValue();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * Empty or null text never matches. A null list matches any non-empty text, an empty list
     * matches nothing, and otherwise any element that occurs as a substring counts.
     */
    public static boolean containsAny(String text, List<String> list) {
        if (text != null && text.length() != 0) {
            if (list == null) {
                return true;
            }
            for (int i = 0; i < list.size(); i++) {
                if (text.indexOf(list.get(i)) != -1) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Keeps only each char's low byte, so "AF" gives 0x41 0x46. For chars up to 0xFF it is the
     * inverse of toUnsignedChars.
     */
    public static byte[] toBytes(String text) {
        int length = text.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    public static char[] toUnsignedChars(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (bytes[i] & 255);
        }
        return chars;
    }

    /**
     * Gives two uppercase hex digits per byte with no separator, and an empty string for null.
     */
    public static String bytesToHex(byte[] bytes) {
        String result = "";
        if (bytes == null) {
            return "";
        }
        for (byte b : bytes) {
            String hexString = Integer.toHexString(b);
            int length = hexString.length();
            // Integer.toHexString sign-extends negative bytes, so -128 gives "ffffff80" and only
            // "80" is kept, while "a" is padded to "0A".
            if (length > 2) {
                hexString = hexString.substring(length - 2).toUpperCase();
            } else {
                hexString = length == 1 ? newStringBuilder("0").append(hexString.toUpperCase()).toString() : hexString.toUpperCase();
            }
            result = concat(result, hexString);
        }
        return result;
    }

    /**
     * The bytes without the leading and trailing ones at or below a space, as String.trim does.
     */
    public static byte[] trimBytes(byte[] bytes) {
        int start = 0;
        int end = bytes.length;
        while (start < end && (bytes[start] & 255) <= ' ') {
            start++;
        }
        while (end > start && (bytes[end - 1] & 255) <= ' ') {
            end--;
        }
        return Arrays.copyOfRange(bytes, start, end);
    }

    /**
     * Odd-length text returns null. Both cases are accepted, and a non-hex pair makes
     * Integer.parseInt throw NumberFormatException. "0016" gives 0x00 0x16.
     */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        if (length % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    /**
     * Appends the simple class name, '{' and the identity hash in hex, or just "null" for a null
     * object.
     */
    public static void appendObjectId(Object obj, StringBuilder sb) {
        String suffix;
        if (obj == null) {
            suffix = "null";
        } else {
            String simpleName = obj.getClass().getSimpleName();
            if (simpleName.length() <= 0) {
                simpleName = obj.getClass().getName();
                // The package prefix is removed from names of anonymous classes.
                int lastIndexOf = simpleName.lastIndexOf('.');
                if (lastIndexOf > 0) {
                    simpleName = simpleName.substring(lastIndexOf + 1);
                }
            }
            sb.append(simpleName);
            sb.append('{');
            suffix = Integer.toHexString(System.identityHashCode(obj));
        }
        sb.append(suffix);
    }

    public static int requireNonNegative(int value) {
        if (value >= 0) {
            return value;
        }
        throw new IllegalArgumentException();
    }

    public static <T> T requireNonNull(T reference, Object message) {
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException(String.valueOf(message));
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Pads the integer part to 10 digits and appends exactly two fraction digits.
     */
    public static String formatAmount(String text) {
        // Splits on a literal dot. An empty string gives one empty part and so "000000000000", and
        // an integer part over ten digits is kept whole.
        String[] split = text.split("\\.");
        int length = split.length;
        StringBuffer stringBuffer = new StringBuffer();
        String result = "";
        if (length == 1) {
            // With no dot (split also drops an empty fraction, as in "1.") "00" is appended when
            // the result is under 12 chars, so "123" gives "000000012300".
            int padding = 10 - split[0].length();
            for (int i = 0; i < padding; i++) {
                stringBuffer.append("0");
            }
            stringBuffer.append(split[0]);
            if (stringBuffer.toString().length() < 12) {
                stringBuffer.append("00");
            }
        } else if (length != 2) {
            // Three or more parts, as from "1.2.3", give an empty string.
            return result;
        } else {
            // Example: "12.5" pads "12" to "0000000012" and adds "50", giving "000000001250"; ".5"
            // gives "000000000050".
            int padding = 10 - split[0].length();
            for (int i = 0; i < padding; i++) {
                stringBuffer.append("0");
            }
            stringBuffer.append(split[0]);
            int fractionLength = split[1].length();
            // Fraction digits past two are cut, not rounded, so "1.239" gives "000000000123".
            if (fractionLength > 2) {
                result = split[1].substring(0, 2);
            } else if (fractionLength == 1) {
                result = split[1] + "0";
            } else if (fractionLength == 2) {
                result = split[1];
            }
            stringBuffer.append(result);
        }
        result = stringBuffer.toString();
        return result;
    }

    /**
     * Returns the same connection in every case. editorInfo is changed only when the connection is
     * non-null and the editor has no hint yet.
     */
    public static InputConnection applyHintText(InputConnection inputConnection, EditorInfo editorInfo, View view) {
        if (inputConnection == null || editorInfo.hintText != null) {
            return inputConnection;
        }
        ViewParent parent = view.getParent();
        // Climbs while parents are Views and copies the hint of the first WithHint; a null or
        // non-View parent ends the search.
        while (true) {
            if (!(parent instanceof View)) {
                break;
            } else if (parent instanceof WithHint) {
                editorInfo.hintText = ((WithHint) parent).getHint();
                break;
            } else {
                parent = parent.getParent();
            }
        }
        return inputConnection;
    }
}
