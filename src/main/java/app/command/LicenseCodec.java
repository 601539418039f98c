/*
 * Packs a LicenseStatus or a LicenseDetails into newline-separated text, signs it with
 * Signatures.signText, and reverses the process after Signatures.verifyText. Fields are
 * positional, so each encode method and its decode method must list them in the same order, and no
 * field value may contain a line break. Decoding logs the error and returns null when verification
 * yields null or when any parse step throws.
 */
package app.command;

import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import core.log.Log2;

public class LicenseCodec {

    /**
     * Example: expiry 5000 and valid true become the text 5000, a newline, then true, before
     * signing.
     */
    public String encodeStatus(String htmlUrl, LicenseStatus status) {
        StringBuilder s = new StringBuilder();
        s.append(status.getExpiry());
        s.append("\n");
        s.append(status.isValid());
        return Signatures.signText(htmlUrl, s.toString());
    }

    public LicenseStatus decodeStatus(String signature, String code) {
        try {
            String statusVal = Signatures.verifyText(signature, code);
            if (statusVal == null) {
                return null;
            }
            // A missing token throws NoSuchElementException and a non-numeric expiry throws
            // NumberFormatException; the catch turns both into null. Boolean.valueOf treats
            // anything but true, ignoring case, as false.
            StringTokenizer tokenizer = new StringTokenizer(statusVal, "\n");
            LicenseStatus status = new LicenseStatus();
            status.setExpiry(Long.parseLong(tokenizer.nextToken()));
            status.setValid(Boolean.valueOf(tokenizer.nextToken()));
            return status;
        } catch (Throwable t) {
            Log2.error(t);
            return null;
        }
    }

    /**
     * StringBuilder.append writes a null string as the text null. decodeDetails turns that text
     * back into null only for the activation code, serial number, floating host and floating
     * access code.
     */
    public String encodeDetails(String htmlUrl, LicenseDetails details) {
        StringBuilder s = new StringBuilder();
        s.append(details.getEdition());
        s.append("\n");
        s.append(details.getVersion());
        s.append("\n");
        s.append(details.getType());
        s.append("\n");
        s.append(details.getUserName());
        s.append("\n");
        s.append(details.getEmail());
        s.append("\n");
        s.append(details.getActivationCode());
        s.append("\n");
        s.append(details.getSerialNumber());
        s.append("\n");
        s.append(details.getFloatingHost());
        s.append("\n");
        s.append(details.getFloatingAccessCode());
        s.append("\n");
        s.append(details.getExpiryDate());
        s.append("\n");
        s.append(details.getSeries());
        return Signatures.signText(htmlUrl, s.toString());
    }

    public LicenseDetails decodeDetails(String signature, String code) {
        try {
            String statusVal = Signatures.verifyText(signature, code);
            if (statusVal == null) {
                return null;
            }
            Iterator<String> it = Arrays.asList(statusVal.split("\n")).iterator();
            LicenseDetails details = new LicenseDetails();
            details.setEdition(Integer.parseInt(it.next()));
            details.setVersion(it.next());
            details.setType(Integer.parseInt(it.next()));
            details.setUserName(it.next());
            details.setEmail(it.next());
            String activationCode = it.next();
            details.setActivationCode(("null".equals(activationCode) ? null : activationCode));
            String serialNumber = it.next();
            details.setSerialNumber(("null".equals(serialNumber) ? null : serialNumber));
            String floatingHost = it.next();
            details.setFloatingHost(("null".equals(floatingHost) ? null : floatingHost));
            String floatingAccessCode = it.next();
            details.setFloatingAccessCode(("null".equals(floatingAccessCode) ? null : floatingAccessCode));
            details.setExpiryDate(Long.parseLong(it.next()));
            // Ten lines are required. The eleventh, the series, is optional and defaults to u when
            // absent, the same default LicenseDetails uses.
            if (it.hasNext()) {
                details.setSeries(it.next().charAt(0));
            }
            else {
                details.setSeries('u');
            }
            return details;
        } catch (Throwable t) {
            Log2.error(t);
            return null;
        }
    }
}
