/*
 * Checks that determineEncryption judges a file by its document type: an EPUB by a
 * META-INF/encryption.xml entry, a PDF by an /Encrypt key, and an APP never.
 */
package za.co.lannelor.util;

import static org.junit.Assert.*;
import static za.co.lannelor.TestSupport.*;
import static za.co.lannelor.domain.Product.DOCUMENT_TYPE.*;
import static za.co.lannelor.util.EncryptionUtils.determineEncryption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class EncryptionUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call makes a new file in the temporary folder, which JUnit deletes after the test.
     */
    private File file(byte[] content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    private File file(String content) throws IOException {
        return file(content.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void eachDocumentTypeHasItsOwnRule() throws IOException {
        // The same archive counts as encrypted for EPUB but not for APP.
        File encryptedEpub = file(zip("mimetype", "META-INF/encryption.xml"));

        assertTrue(determineEncryption(null, encryptedEpub, EPUB));
        assertFalse(determineEncryption(null, file(zip("mimetype", "META-INF/container.xml")), EPUB));
        assertFalse(determineEncryption(null, encryptedEpub, APP));
        // Only the full /Encrypt token counts; the truncated /Encryp in the next PDF must not
        // match.
        assertTrue(determineEncryption(null, file("%PDF-1.4 trailer << //Encrypt 5 0 R >>"), PDF));
        assertFalse(determineEncryption(null, file("%PDF-1.4 trailer << /Root 1 0 R /Encryp >>"), PDF));
    }
}
