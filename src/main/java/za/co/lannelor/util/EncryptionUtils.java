/*
 * Decides whether a downloaded EPUB or PDF is encrypted by inspecting the file itself. An EPUB is
 * opened as a zip and checked for one entry, while a PDF is scanned byte by byte for the ASCII
 * name of its encryption entry.
 */
package za.co.lannelor.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import za.co.lannelor.domain.Product;

public class EncryptionUtils {

    /**
     * These ASCII bytes are compared with the raw file bytes, so a match counts wherever it occurs
     * in the file.
     */
    private static final byte[] PDF_ENCRYPT_ENTRY = "/Encrypt".getBytes(StandardCharsets.US_ASCII);

    /**
     * Apps are never encrypted. An EPUB is encrypted when its zip holds META-INF/encryption.xml,
     * and a PDF when it holds an /Encrypt entry.
     */
    public static boolean determineEncryption(Context context, File file, Product.DOCUMENT_TYPE documentType) throws IOException {
        // Switching on a null documentType throws NullPointerException, so callers must pass a
        // type.
        switch (documentType) {
            case EPUB:
                // A file that is not a valid zip makes ZipFile throw ZipException, an IOException,
                // which propagates to the caller.
                try (ZipFile zipFile = new ZipFile(file)) {
                    return zipFile.getEntry("META-INF/encryption.xml") != null;
                }
            case PDF:
                return containsPdfEncryptEntry(file);
            default:
                return false;
        }
    }

    private static boolean containsPdfEncryptEntry(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // "/" appears only at the start of the entry name, so a mismatch restarts the match
            // there.
            int matched = 0;
            int b;
            while ((b = in.read()) != -1) {
                // For input "//Encrypt", the first "/" sets matched to 1; the second "/" fails
                // against "E" but equals the first byte, so matched restarts at 1, and the next
                // seven bytes complete the match.
                if (b == PDF_ENCRYPT_ENTRY[matched]) {
                    matched++;
                    if (matched == PDF_ENCRYPT_ENTRY.length) {
                        return true;
                    }
                } else {
                    matched = b == PDF_ENCRYPT_ENTRY[0] ? 1 : 0;
                }
            }
        }
        // Reached only after the whole file is read with no match, so an unencrypted PDF is read
        // to its end.
        return false;
    }
}
