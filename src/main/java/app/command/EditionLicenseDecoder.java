/*
 * Decodes a licence the same way EditionLicense.decode does but returns this subclass. A null
 * signature gives a free licence with the email; otherwise Gson parses the verified text into the
 * subclass, which inherits every field.
 */
package app.command;

import com.google.gson.Gson;

public class EditionLicenseDecoder extends EditionLicense {

    public static EditionLicenseDecoder decodeEdition(String email, String signature) {
        if (signature == null) {
            EditionLicenseDecoder licence = new EditionLicenseDecoder();
            licence.setEdition(EditionLicense.EDITION_FREE);
            licence.setEmail(email);
            return licence;
        } else {
            String json = Signatures.verifyText(email, signature);
            return new Gson().fromJson(json, EditionLicenseDecoder.class);
        }
    }
}
