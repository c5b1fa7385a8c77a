/*
 * Two static helpers with no state: a Base64 decoder that packs 6-bit values into bytes as they
 * arrive, and a lower-case hex MD5 of a string's UTF-8 bytes.
 */
import java.security.MessageDigest;

public class CodecUtil {

    private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String hexDigits = "0123456789abcdef";

    private CodecUtil() {
    }

    // Base64: characters outside the alphabet (line breaks, spaces) are skipped and '=' ends the
    // data.
    public static byte[] decode(char[] data) {
        // n alphabet characters yield floor(6n / 8) bytes, never more than data.length * 3 / 4, so
        // this buffer always fits and is trimmed below.
        byte[] out = new byte[data.length * 3 / 4];
        int length = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '=') {
                break;
            }
            int value = alphabet.indexOf(data[i]);
            if (value < 0) {
                continue;
            }
            // bits overflows as it keeps shifting, but each byte is the 8 bits just above count,
            // so only its low bits matter; "TWFu" gives 77, 97, 110.
            bits = bits << 6 | value;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[length++] = (byte) (bits >> count);
            }
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }

    // The lower-case hex MD5 of the UTF-8 bytes of text.
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = text.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            byte[] hash = new byte[16];
            digest.digest(hash, 0, hash.length);
            StringBuffer buffer = new StringBuffer(32);
            for (int i = 0; i < hash.length; i++) {
                // The mask drops the sign extension of a negative byte, so 0xa5 gives "a5" and not
                // an index below zero.
                buffer.append(hexDigits.charAt(hash[i] >> 4 & 0xf));
                buffer.append(hexDigits.charAt(hash[i] & 0xf));
            }
            return buffer.toString();
        } catch (Exception e) {
            // Any failure, such as no MD5 provider, gives null instead of an exception.
            return null;
        }
    }
}
