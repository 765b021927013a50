/*
 * Static helpers that read a whole file into a byte array and run symmetric encryption and
 * decryption through javax.crypto. The overloads without a key forward to the keyed versions with
 * a built-in key and the AES algorithm. Errors are printed rather than thrown: readFile still
 * returns its buffer and the crypto methods return null. decrypt Base64-decodes its input before
 * deciphering, while encrypt returns the raw cipher bytes with no encoding.
 */
package jaltetix.phone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CommonDAO {

    public static byte[] readFile(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Get the size of the file
        final long fileSize = file.length();
        // You cannot create an array using a long type.
        // It needs to be an int type.

        // Create the byte array to hold the data
        final byte[] bytes = new byte[(int) fileSize];
        // Read in the bytes
        int offset = 0;
        int numRead;
        try {
            // read may return fewer bytes than asked, so the loop keeps going until the buffer is
            // full or read returns -1 at end of stream. E.g. for a 10-byte file read as 6 then 4
            // bytes, offset goes 0, 6, 10 and the loop stops.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // A short read is reported only by printing the exception; the partly filled array is
            // still returned, with unread positions left zero.
            try {
                throw new IOException("Could not completely read file " + file.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Close the input stream and return bytes
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    public static byte[] encrypt(byte[] input, byte[] kb, final String TRANSFORMATION) {
        if (input == null || kb == null || TRANSFORMATION == null) {
            return null;
        }

        byte[] output = null;
        Cipher cipher = null;

        try {
            // An unknown transformation leaves cipher null, and the method then returns null.
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cipher != null) {
            try {
                // The same string names the cipher and the key's algorithm.
                final SecretKeySpec key = new SecretKeySpec(kb, TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // Any failure in building the key, init or doFinal, such as a key length the
                // algorithm rejects, leaves output null.
                output = cipher.doFinal(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    public static byte[] encrypt(byte[] input) {
        final byte[] KEY_BYTES = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        // Null input returns null before the keyed method is called.
        return input == null ? null : encrypt(input, KEY_BYTES, "AES");
    }

    public static byte[] decrypt(byte[] input, byte[] kb, final String TRANSFORMATION) {
        if (input == null || kb == null || TRANSFORMATION == null) {
            return null;
        }

        byte[] output = null;
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cipher != null) {
            try {
                final SecretKeySpec key = new SecretKeySpec(kb, TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key);
                // The input must be Base64 text; it is decoded with the Base64 class and the
                // result is deciphered, so raw output from encrypt has to be Base64-encoded first.
                output = cipher.doFinal(Base64.decode(input));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    public static byte[] decrypt(byte[] input) {
        final byte[] KEY_BYTES = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        // Null input returns null before the keyed method is called.
        return input == null ? null : decrypt(input, KEY_BYTES, "AES");
    }

}
