/*
 * MD5 helpers that return a lowercase 32-character hex digest of a string, a byte array or a
 * file's contents. On failure they print the stack trace and return null. The string form hashes
 * the string's bytes and delegates to the byte-array form. The file form streams the file and
 * formats the digest through BigInteger.
 */
package im.maka.smc.utils.secret;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Util {

	private final static char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6',
		'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Generate hex md5
     */
	public static String hexdigest(String input) {
		try {
            // getBytes without an argument uses the platform default charset, so the digest of
            // non-ASCII text depends on that charset.
            byte[] btInput = input.getBytes();
            return hexdigest(btInput);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    /*
   * Generate hex md5
   */
    public static String hexdigest(byte[] data) {

        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(data);
            byte[] md = mdInst.digest();
            char str[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = md[i];
                // High nibble first, then low: the byte 0x3c gives '3' then 'c'. The mask after
                // >>> also drops the sign-extension bits of negative bytes.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 计算文件的MD5值
     *
     * @param path 文件路径
     */
    public static String file(String path) {
        try {
            File file = new File(path);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // Reads in 1024-byte chunks, so the whole file is never held in memory, and only
                // the len bytes actually read go into the digest.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }

                // Signum 1 reads the digest as a positive number. Padded to 32 chars, so leading
                // zeros are kept as in hexdigest.
                BigInteger bigInt = new BigInteger(1, digest.digest());
                return String.format("%032x", bigInt);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
