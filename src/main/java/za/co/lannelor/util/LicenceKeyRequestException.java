/*
 * Checked exception carrying a LICENCE_REQUEST_STATUS; createLicenceKey throws it on a refusal,
 * and getErrorLiteralByStatus turns its status into a message.
 */
package za.co.lannelor.util;

/**
 * A licence server answer that gives no key, with its status.
 */
public class LicenceKeyRequestException extends Exception {
    private final LicenceKeyUtil.LICENCE_REQUEST_STATUS status;

    public LicenceKeyRequestException(LicenceKeyUtil.LICENCE_REQUEST_STATUS status) {
        // The message is the constant's name, for example REQUEST_DENIED.
        super(status.toString());
        this.status = status;
    }

    public LicenceKeyUtil.LICENCE_REQUEST_STATUS getStatus() {
        return status;
    }
}
