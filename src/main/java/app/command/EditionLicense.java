/*
 * Holds a licence's edition, owner email, expiry and optional evaluation period, and converts it
 * to and from a signed JSON string. encode turns the fields into Gson JSON and passes that text to
 * Signatures.signText. decode either builds a free licence when no signature is given or parses
 * the text that Signatures.verifyText returns. getCurrentEdition, getEditionName and isExpired
 * each check isEvaluationActive first, so a running evaluation replaces the stored edition.
 */
package app.command;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EditionLicense implements Serializable {
	public static final int EDITION_FREE = 0;
	public static final int EDITION_BASIC = 1;
	
	public static final int DEFAULT_EDITION = EDITION_BASIC;
	
	public static final String FREE_LABEL = "Free"; 
	public static final String BASIC_LABEL = "Basic";
	
	/**
	 * The annotations fix the JSON keys, so a field can be renamed without changing the encoded
	 * form. An edition of -1 means it was never set; hasEdition and isEvaluationActive both test
	 * for it.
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
	 * Only the exact, case-sensitive label Basic gives the basic edition; null, Free or any other
	 * text gives free.
	 */
	public static int editionFromName(String editionName) {
		if (BASIC_LABEL.equals(editionName)) {
			return EDITION_BASIC;
		} else {
			return EDITION_FREE;
		}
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
	 * An unset evaluation edition counts as basic, so an active evaluation without one still
	 * reports Basic.
	 */
	public int getEvaluationEdition() {
		return evaluationEdition==null ? EDITION_BASIC : evaluationEdition;
	}
	public void setEvaluationEdition(Integer evaluationEdition) {
		this.evaluationEdition = evaluationEdition;
	}
	
	public boolean isEvaluationActive() {
		if (evaluation && edition>=0) {
			return evaluationEndDate>System.currentTimeMillis();			
		}
		return false;
	}
	
	public boolean isExpired() {
		if (isEvaluationActive()) {
			return false;
		}
		return expiryDate!=null && expiryDate < System.currentTimeMillis();
	}

	public int getCurrentEdition() {
		if (isEvaluationActive()) {
			return getEvaluationEdition();
		}
		return getEdition();
	}
	
	/**
	 * Example: edition 0 with an active evaluation and no evaluation edition gives Basic. Any
	 * current edition other than 0 or 1 gives null.
	 */
	public String getEditionName() {
		switch (getCurrentEdition()) {
		case EDITION_FREE: return FREE_LABEL;
		case EDITION_BASIC: return BASIC_LABEL;
		default: return null;
		}		
	}
	
	public String encode(String htmlUrl) {
		return Signatures.signText(htmlUrl, new Gson().toJson(this));
	}
	
	/**
	 * A null signature skips verification and yields a free licence carrying the given email.
	 */
	public static EditionLicense decode(String email, String signature) {
		if (signature==null) {
			EditionLicense licence = new EditionLicense();
			licence.setEdition(EDITION_FREE);
			licence.setEmail(email);
			return licence;
		}
		String json = Signatures.verifyText(email, signature);
		return new Gson().fromJson(json, EditionLicense.class);
	}
	
	public boolean hasEdition() {	
		return edition >= 0;
	}
}
