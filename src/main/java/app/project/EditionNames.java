package app.project;

import app.command.EditionLicense;
import app.command.ProductLicense;
import app.command.StandardLicense;

/**
 * Display names of the editions of each product line, as the pricing page and the vendor's
 * customer service know them.
 */
public class EditionNames {

	private EditionNames() {
	}

	/**
	 * The name of a desktop edition (Community 2, Modeler 5, Standard 7, Professional 12,
	 * Enterprise 14), or null for any other number.
	 */
	public static String toEditionName(int edition) {
		switch (edition) {
		case 2:
			return "Community";
		case 5:
			return "Modeler";
		case 7:
			return "Standard";
		case 12:
			return "Professional";
		case 14:
			return "Enterprise";
		default:
			return null;
		}
	}

	/**
	 * The name of an online edition (ProductLicense.EDITION_*), or null for any other number.
	 */
	public static String onlineEditionName(int edition) {
		switch (edition) {
		case ProductLicense.EDITION_EXPRESS:
			return "Express";
		case ProductLicense.EDITION_STARTER:
			return "Starter";
		case ProductLicense.EDITION_ESSENTIAL:
			return "Essential";
		case ProductLicense.EDITION_PREMIUM:
			return "Premium";
		case ProductLicense.EDITION_ADVANCE:
			return "Advance";
		case ProductLicense.EDITION_COMBO:
			return "Combo";
		case ProductLicense.EDITION_TEAM:
			return "Team";
		case ProductLicense.EDITION_BUSINESS:
			return "Business";
		default:
			return null;
		}
	}

	/**
	 * The name of an edition of the products licensed by EditionLicense (Forms, Tabular): Free or
	 * Basic, or null for any other number.
	 */
	public static String basicEditionName(int edition) {
		switch (edition) {
		case EditionLicense.EDITION_FREE:
			return EditionLicense.FREE_LABEL;
		case EditionLicense.EDITION_BASIC:
			return EditionLicense.BASIC_LABEL;
		default:
			return null;
		}
	}

	/**
	 * The name of an edition of the products licensed by StandardLicense (InfoArt): Free or
	 * Standard, or null for any other number.
	 */
	public static String standardEditionName(int edition) {
		switch (edition) {
		case StandardLicense.EDITION_FREE:
			return StandardLicense.FREE_LABEL;
		case StandardLicense.EDITION_STANDARD:
			return StandardLicense.STANDARD_LABEL;
		default:
			return null;
		}
	}
}
