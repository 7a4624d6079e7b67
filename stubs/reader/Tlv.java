package reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in reader's own BER-TLV reading and writing, on hex text: tags whose first byte is
 * 5F, 9F or DF take two bytes; lengths over 127 take 81 or 82 and one or two bytes.
 */
final class Tlv {

    static List<String> tags(String list) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < list.length(); ) {
            int size = twoByteTag(list.substring(i, i + 2)) ? 4 : 2;
            tags.add(list.substring(i, i + size));
            i += size;
        }
        return tags;
    }

    static Map<String, String> parse(String hex) {
        Map<String, String> values = new LinkedHashMap<>();
        int i = 0;
        while (i < hex.length()) {
            String tag = hex.substring(i, i += twoByteTag(hex.substring(i, i + 2)) ? 4 : 2);
            int length = Integer.parseInt(hex.substring(i, i += 2), 16);
            if (length == 0x81 || length == 0x82) {
                int digits = (length - 0x80) * 2;
                length = Integer.parseInt(hex.substring(i, i += digits), 16);
            }
            values.put(tag, hex.substring(i, i += 2 * length));
        }
        return values;
    }

    static String of(String tag, String value) {
        int length = value.length() / 2;
        String size = length < 128 ? String.format("%02X", length)
                : length < 256 ? String.format("81%02X", length) : String.format("82%04X", length);
        return tag + size + value;
    }

    private static boolean twoByteTag(String first) {
        return first.equals("5F") || first.equals("9F") || first.equals("DF");
    }
}
