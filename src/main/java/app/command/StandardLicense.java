/*
 * Holds a licence for a two-edition product, free or standard, with email, expiry and an optional
 * evaluation, and converts it to and from signed JSON. encode passes Gson JSON of all fields to
 * Signatures.signText. decode turns Signatures.verifyText output back into an object, or builds a
 * free licence when there is no signature. getCurrentEdition, getEditionName and isExpired each
 * check isEvaluationActive first, so a running evaluation replaces the stored edition and
 * suppresses any expiry.
 */
package app.command;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StandardLicense implements Serializable {
    public static final int EDITION_FREE = 0;
    public static final int EDITION_STANDARD = 1;

    public static final int DEFAULT_EDITION = EDITION_STANDARD;

    public static final String FREE_LABEL = "Free";
    public static final String STANDARD_LABEL = "Standard";

    /**
     * An edition of -1 means it was never set; hasEdition checks for it, and an evaluation counts
     * only once an edition is set.
     */
    @SerializedName("edition")
    private int edition = -1;
    @SerializedName("email")
    private String email;
    @SerializedName("expiryDate")
    private Long expiryDate;
    @SerializedName("evaluation")
    private boolean evaluation = false;
    @SerializedName("evaluationEndDate")
    private Long evaluationEndDate;
    @SerializedName("evaluationEdition")
    private Integer evaluationEdition;

    public int getEdition() {
        return edition;
    }

    public void setEdition(int edition) {
        this.edition = edition;
    }

    public void setEdition(String editionName) {
        setEdition(editionFromName(editionName));
    }

    /**
     * Only the exact label Standard gives the standard edition; any other name, including null,
     * gives free.
     */
    public static int editionFromName(String editionName) {
        if (STANDARD_LABEL.equals(editionName)) {
            return EDITION_STANDARD;
        } else {
            return EDITION_FREE;
        }
    }

    /**
     * Takes a short code instead of a label: only se gives standard, and everything else gives
     * free.
     */
    public static int editionFromCode(String editionCode) {
        if ("se".equals(editionCode)) {
            return EDITION_STANDARD;
        }
        return EDITION_FREE;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public Long getEvaluationEndDate() {
        return evaluationEndDate;
    }

    public void setEvaluationEndDate(Long evaluationEndDate) {
        this.evaluationEndDate = evaluationEndDate;
    }

    /**
     * An unset evaluation edition counts as standard.
     */
    public int getEvaluationEdition() {
        return evaluationEdition == null ? EDITION_STANDARD : evaluationEdition;
    }

    public void setEvaluationEdition(Integer evaluationEdition) {
        this.evaluationEdition = evaluationEdition;
    }

    public boolean isEvaluationActive() {
        if (evaluation && edition >= 0) {
            return evaluationEndDate > System.currentTimeMillis();
        }
        return false;
    }

    /**
     * A null expiry date means the licence does not expire.
     */
    public boolean isExpired() {
        if (isEvaluationActive()) {
            return false;
        } else {
            return expiryDate != null && expiryDate < System.currentTimeMillis();
        }
    }

    /**
     * Example: edition 0, evaluation true, an end date after now and no evaluation edition give 1,
     * so getEditionName returns Standard.
     */
    public int getCurrentEdition() {
        if (isEvaluationActive()) {
            return getEvaluationEdition();
        } else {
            return getEdition();
        }
    }

    public String getEditionName() {
        switch (getCurrentEdition()) {
            case EDITION_FREE:
                return FREE_LABEL;
            case EDITION_STANDARD:
                return STANDARD_LABEL;
            default:
                return null;
        }
    }

    public String encode(String htmlUrl) {
        return Signatures.signText(htmlUrl, new Gson().toJson(this));
    }

    public boolean hasEdition() {
        return edition >= 0;
    }

    /**
     * A null signature skips verification and yields a free licence for the given email.
     */
    public static StandardLicense decode(String email, String signature) {
        if (signature == null) {
            StandardLicense licence = new StandardLicense();
            licence.setEdition(EDITION_FREE);
            licence.setEmail(email);
            return licence;
        } else {
            String json = Signatures.verifyText(email, signature);
            return new Gson().fromJson(json, StandardLicense.class);
        }
    }
}
