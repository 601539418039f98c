/*
 * Holds a product licence's edition, email, expiry, evaluation period and creation time, and
 * converts it to and from signed JSON. editionFromName, getEditionName and getEditionCode name
 * editions 0 to 7. Team and business are also mapped onto a product code plus a sub code, which
 * are kept in two transient cached fields that setEdition refreshes. The evaluation settings
 * replace the edition only where a caller asks for them and the evaluation is still running.
 */
package app.command;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductLicense implements Serializable {
	public static final int EDITION_EXPRESS = 0;
	public static final int EDITION_STARTER = 1;
	public static final int EDITION_ESSENTIAL = 2;
	public static final int EDITION_PREMIUM = 3;
	public static final int EDITION_ADVANCE = 4;
	public static final int EDITION_COMBO = 5;
	public static final int EDITION_TEAM = 6;
	public static final int EDITION_BUSINESS = 7;

	public static final int DEFAULT_EDITION = EDITION_COMBO;

	/**
	 * A sub code tells team apart from advance, and business apart from combo, once each pair
	 * shares a product code; -1 means no sub code.
	 */
	public static final int SUB_EDITION_TEAM = 1;
	public static final int SUB_EDITION_BUSINESS = 2;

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

	/**
	 * Has no annotation, so Gson writes it under its field name createdAt. It has a setter but no
	 * getter.
	 */
	private Long createdAt;
	
	/**
	 * Being transient, both caches stay out of the Gson JSON, and -1 means not yet computed. Gson
	 * sets edition by reflection without calling setEdition, so after decode the caches start at
	 * -1 and are filled on first use.
	 */
	@Expose(serialize = false, deserialize = false)
	private transient int cachedProductCode = -1;
	@Expose(serialize = false, deserialize = false)
	private transient int cachedSubCode = -1;
	
	public int getEdition() {
		return edition;
	}
	public void setEdition(int edition) {
		this.edition = edition;
		refreshCachedCodes();
	}
	
	// Returns {productCode, subCode}; team and business map onto advance and combo with a sub code.
	private int[] mapEditionCodes(int edition) {
		int productCode;
		int subCode = -1;
		switch (edition) {
			case EDITION_ADVANCE:
				productCode = EDITION_ADVANCE;
				break;
			case EDITION_COMBO:
				productCode = EDITION_COMBO;
				break;
			// Example: team (6) gives {4, 1} and business (7) gives {5, 2}.
			case EDITION_TEAM:
				subCode = SUB_EDITION_TEAM;
				productCode = EDITION_ADVANCE;
				break;
			case EDITION_BUSINESS:
				subCode = SUB_EDITION_BUSINESS;
				productCode = EDITION_COMBO;
				break;
			// Any other edition takes the licence's own edition field, not the argument, as its
			// product code, with sub code -1.
			default:
				productCode = this.edition;
		}
		
		return new int[]{productCode,subCode };
	}
	
	private void refreshCachedCodes() {
		final int[] codes = this.mapEditionCodes(this.edition);
		this.setCachedProductCode(codes[0]);
		this.setCachedSubCode(codes[1]);
	}

	public void setEdition(String editionName) {
		setEdition(editionFromName(editionName));
	}
	/**
	 * Names are matched exactly and case-sensitively; null or any unknown name gives Express (0).
	 */
	public static int editionFromName(String editionName) {
		if ("Business".equals(editionName)) {
			return EDITION_BUSINESS;
		} else if ("Team".equals(editionName)) {
			return EDITION_TEAM;
		} else if ("Combo".equals(editionName)) {
			return EDITION_COMBO;
		} else if ("Advance".equals(editionName)) {
			return EDITION_ADVANCE;
		} else if ("Premium".equals(editionName)) {
			return EDITION_PREMIUM;
		} else if ("Essential".equals(editionName)) {
			return EDITION_ESSENTIAL;
		} else if ("Starter".equals(editionName)) {
			return EDITION_STARTER;
		} else {
			return EDITION_EXPRESS;
		}
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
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
	public int getEvaluationEdition() {
		// An unset evaluation edition counts as Combo.
		return evaluationEdition==null? EDITION_COMBO : evaluationEdition;
	}
	public void setEvaluationEdition(Integer evaluationEdition) {
		this.evaluationEdition = evaluationEdition;
	}

	public boolean isEvaluationActive() {
		if (evaluation && edition>=0) {
			return evaluationEndDate.longValue()>System.currentTimeMillis();
		}
		return false;
	}

	/**
	 * An Express licence is never reported as expired; for other editions a null expiry date also
	 * means no expiry.
	 */
	public boolean isExpired() {
		if (isEvaluationActive()) {
			return false;
		} else {
			if (edition == EDITION_EXPRESS) {
				return false;
			}
			return expiryDate != null && expiryDate<System.currentTimeMillis();
		}
	}
	/**
	 * The flag decides whether a running evaluation may replace the edition; with false, the real
	 * edition is named. The names match those that editionFromName accepts, so a name maps back to
	 * the same number.
	 */
	public String getEditionName(boolean evaluationEdition) {
		int edition = getEdition();
		if (evaluationEdition && isEvaluationActive()) {
			edition = getEvaluationEdition();
		}
		switch (edition) {
		case EDITION_EXPRESS: return "Express";
		case EDITION_STARTER: return "Starter";
		case EDITION_ESSENTIAL: return "Essential";
		case EDITION_PREMIUM: return "Premium";
		case EDITION_ADVANCE: return "Advance";
		case EDITION_COMBO: return "Combo";
		case EDITION_TEAM: return "Team";
		case EDITION_BUSINESS: return "Business";
		default: return null;
		}
	}
	
	public String encode(String htmlUrl) {
		return Signatures.signText(htmlUrl, new Gson().toJson(this));
	}
	
	/**
	 * Falls back to an Express licence with the given email in two cases: a null signature, and a
	 * parse result of null, which Gson returns for null JSON text.
	 */
	public static ProductLicense decode(String email, String signature) {
		ProductLicense licence = null;
		if (signature != null) {
			String json = Signatures.verifyText(email, signature);
			licence = new Gson().fromJson(json, ProductLicense.class);
		}
		if (licence == null) {
			licence = new ProductLicense();
			licence.setEdition(EDITION_EXPRESS);
			licence.setEmail(email);
		}
		return licence;
	}

	public boolean hasEdition() {	
		return edition >= 0;
	}

	/**
	 * Returns null for any number outside 0 to 7, including -1 for an unset edition.
	 */
	public static String getEditionCode(int editionCode) {
		switch (editionCode) {
			case EDITION_EXPRESS: return "ex";
			case EDITION_STARTER: return "st";
			case EDITION_ESSENTIAL: return "es";
			case EDITION_PREMIUM: return "pr";
			case EDITION_ADVANCE: return "ad";
			case EDITION_COMBO: return "co";
			case EDITION_TEAM: return "tm";
			case EDITION_BUSINESS: return "bu";
			default: return null;
		}
	}

	public int getProductCode() {
		return getProductCode(false);
	}

	/**
	 * With the flag set and an evaluation running, the evaluation edition is mapped fresh and the
	 * cache is left untouched. Otherwise the cached code is returned, after a refresh if it is
	 * still -1.
	 */
	public int getProductCode(final boolean withEvaluation) {
		if (withEvaluation && this.isEvaluationActive()) {
			final int[] codes = this.mapEditionCodes(this.getEvaluationEdition());
			return codes[0];
		}
		if(this.cachedProductCode == -1) {
			this.refreshCachedCodes();
		}
		return this.cachedProductCode;
	}
	
	public void setCachedProductCode(final int productCode) {
		this.cachedProductCode = productCode;
	}

	public void setCachedSubCode(final int subCode) {
		this.cachedSubCode = subCode;
	}

	public int getSubCode() {
		return getSubCode(false);
	}

	public int getSubCode(final boolean withEvaluation) {
		if (withEvaluation && this.isEvaluationActive()) {
			final int[] codes = this.mapEditionCodes(this.getEvaluationEdition());
			return codes[1];
		}
		// The product code cache serves as the marker for both caches, because refreshCachedCodes
		// sets the two together.
		if(this.cachedProductCode == -1) {
			this.refreshCachedCodes();
		}
		return this.cachedSubCode;
	}

}
