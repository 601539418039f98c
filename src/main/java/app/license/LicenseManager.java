package app.license;

import java.io.File;
import java.util.Date;

import app.command.TeamworkService;
import app.project.FeatureFlags;

import core.log.Log2;
import common.version.VersionConstants;

/**
 * This is the central point for the management of licenses, trial periods,
 * etc. It loads the current state at initialization time, and then provides
 * the different components a view of what is allowed and what is not.
 */
public class LicenseManager {

    /**
     * Created when the class loads. The constructor reads the license from the working directory,
     * so first use of the class triggers file reads.
     */
    private static LicenseManager instance = new LicenseManager();

    private int userCount;

    private Date expiryDate;

    private String edition;

    private TrialState trial;

    private TeamworkService licenseListener;

    /**
     * Fetches the license manager singleton.
     * @return the license manager
     */
    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Creates a new license manager.
     */
    private LicenseManager() {
        Log2.info("Start Teamwork Server: 17.0 (20230401)");
        if ("sp1_".equals(VersionConstants.SERVICE_PACK)) {
            Log2.info("Service Pack 1");
        } else if ("sp2_".equals(VersionConstants.SERVICE_PACK)) {
            Log2.info("Service Pack 2");
        }
        // The trial must exist before loadLicense, because loadLicense loads the eval file into
        // it.
        trial = new TrialState();
        loadLicense(new File("."), false);
    }

    /**
     * Rechecks the current license by reloading the license file.
     * 
     * @return whether a valid license could be loaded
     */
    public boolean recheckLicense(File root) {
        Log2.info(" Recheck License Key, Teamwork Server: 17.0 (20230401)");
        return loadLicense(root, true);
    }

    /**
     * Loads the license
     * @return whether a valid license could be loaded
     */
    private boolean loadLicense(File root, boolean reload) {
        
        // attempt to read the license file
        
        trial.loadEvalFile(root);

        LicenseInfo info = LicenseChecker.readLicense(root);
        boolean hasLicense = info != null;
        boolean validLicense = hasLicense && info.isValid();
        String clientId = null;
        int newUserCount = validLicense
                ? info.getUserCount() : 0;
        // With no license the expiry is set one day in the past, so it counts as expired instead
        // of being null.
        Date newExpiryDate = hasLicense 
        	? info.getExpiryDate() : new Date(System.currentTimeMillis() - 
        			86400000L);
        if (hasLicense) {
            clientId = info.getLicenseKey();
        }

        // At startup the fields are always set. On a reload that finds no license, the previous
        // state is kept.
        if (hasLicense || !reload) {
            userCount = newUserCount;
            
            try {
                // 99 stands for an unlimited number of users
                if (userCount == 99) {
                    userCount = Integer.MAX_VALUE;
                }
            } catch (Exception e) {
                Log2.logException(e);
            }
            
			FeatureFlags.applyEdition(clientId);
            
            edition = clientId;
            expiryDate = newExpiryDate;
        }
        if (!hasLicense) {
            Log2.warn("License Key not found");
        }
        
        // An unlimited count is shown again as 99.
        String userCountDisplay = userCount == Integer.MAX_VALUE
                ? "99" : String.valueOf(userCount);
        Log2.debug("user count: " + userCountDisplay);
        Log2.debug("expire date: " + expiryDate);

        
		// This runs after the key's flags, so a licensed trial edition overrides them.
		if (trial.isLicensed()) {
            FeatureFlags.applyEdition(trial.getEdition());
		}

        // Called for its side effect: userCount becomes 99 when only the trial is valid, or 0 when
        // neither is.
        isLicenseValid();
        
        // The result reflects the key alone; a running trial does not make it true.
        return hasLicense && info.isValid();
    }

    
    
    /**
     * The key's expiry is checked first, and the trial only when that fails. Either way userCount
     * may be overwritten.
     */
    public boolean isLicenseValid() {
    	
        if(expiryDate != null && LicenseChecker.isNotExpired(expiryDate))
        	return true;
        
        if(trial.getEdition() != null &&  LicenseChecker.isNotExpired(trial.getExpiryDate())) {
        	userCount = 99;
        	return true;
        }	
        userCount = 0;
        return false;
    }
    
    /**
     * @return whether the license allows the user to use
     * feature A
     */
    public boolean canUseFeatureA() {
        
        // A key with a live date and an edition decides alone. Otherwise the feature needs a
        // licensed, unexpired trial edition.
        if(expiryDate != null && LicenseChecker.isNotExpired(expiryDate) && edition != null) {
        	return LicenseChecker.editionAllowsFeatureA(edition);
        }
        
        if(!trial.isLicensed() || !LicenseChecker.isNotExpired(trial.getExpiryDate()))
        	return false;
        
        return LicenseChecker.editionAllowsFeatureA(trial.getEdition());
    }

    /**
     * @return whether the license allows the user to use
     * feature B
     */
    public boolean canUseFeatureB() {

        // Same rule as canUseFeatureA, written with the condition inverted.
        if(expiryDate == null || !LicenseChecker.isNotExpired(expiryDate) || edition == null) {
		    if(!trial.isLicensed() || !LicenseChecker.isNotExpired(trial.getExpiryDate()))
		    	return false;
		    
		    return LicenseChecker.editionAllowsFeatureB(trial.getEdition());
	    }
	    
    	return LicenseChecker.editionAllowsFeatureB(edition);
    }

    /**
     * @return whether the license allows the user to use
     * feature C
     */
    public boolean canUseFeatureC() {
        
    	if(expiryDate != null && LicenseChecker.isNotExpired(expiryDate) && edition != null) {
    		return LicenseChecker.editionAllowsFeatureC(edition);
    	}
    	
    	if(!trial.isLicensed() || !LicenseChecker.isNotExpired(trial.getExpiryDate()))
    		return false;
    	
        return LicenseChecker.editionAllowsFeatureC(trial.getEdition());
    }

    /**
     * @return whether the license allows the user to use
     * feature D
     */
    public boolean canUseFeatureD() {

    	if(expiryDate != null && LicenseChecker.isNotExpired(expiryDate) && edition != null) {
    		return LicenseChecker.editionAllowsFeatureD(edition);
    	}
    	
    	if(!trial.isLicensed() || !LicenseChecker.isNotExpired(trial.getExpiryDate()))
    		return false;
    	
        return LicenseChecker.editionAllowsFeatureD(trial.getEdition());
    }

    /**
     * @return whether the license allows the user to use
     * feature E
     */
    public boolean canUseFeatureE() {

        if(expiryDate != null && LicenseChecker.isNotExpired(expiryDate) && edition != null) {
    		return LicenseChecker.editionAllowsFeatureE(edition);
    	}
    	
    	if(!trial.isLicensed() || !LicenseChecker.isNotExpired(trial.getExpiryDate()))
    		return false;
    	
        return LicenseChecker.editionAllowsFeatureE(trial.getEdition());
    }

    /**
     * @return the user count of the license
     */
    public int getUserCount() {
        return userCount;
    }

    /**
     * @return whether we are in the trial period without a trial edition
     * having been chosen
     */
    public boolean isInTrialPeriod() {
        return !trial.isLicensed() && trial.isTrialRunning();
    }

    /**
     * @return a textual representation of the license state
     */
    public String describeLicense(final File root) {
        
        String label = "No License";
        // Without a key date and edition, the label comes from the trial alone. It stays "No
        // License" if no trial edition was chosen.
        if (expiryDate == null || edition == null) {
            if (trial.isLicensed()) {
                String prefix = "Evaluation ";
                if (LicenseChecker.isNotExpired(trial.getExpiryDate())) {
					label = prefix + "(" + trial.getDaysRemaining() + " days left)";
                }
                else {
                    label = " Expired";
                }
            }
            return label;
        }
        // The file under root is read again, so the label follows that file rather than the loaded
        // fields.
        LicenseInfo info = LicenseChecker.readLicense(root);
		if (info != null) {
			if (info.getLicenseType() == LicenseInfo.EVALUATION_TYPE) {
				String evalPrefix = "Evaluation ";
                long exp = info.getExpiryDate().getTime();
                long now = new Date().getTime();
                if (exp >= now) {
                    // Whole days, truncated. For example, 36 hours left shows "1 days left".
                    label = evalPrefix + "(" + ((exp - now) / 86400000L) + " days left)";
                } else {
                    label = " Expired";
                }
            } else {
                // Any edition other than Corporate is labelled Basic.
                if("Teamwork Server Corporate".equals(edition)) {
                    label = "Perpetual";
                }
                else {
                    label = "Perpetual (Basic Edition)";
                }
                if (!LicenseChecker.isNotExpired(expiryDate)) {
                    label += " Expired";
                }
            }
        }
        return label;
    }

	/**
	 * If the directory holds no edition, a Corporate trial is chosen. Clearing the key date and
	 * edition makes every check fall through to the trial. A running trial's edition sets the
	 * features on every later start too.
	 */
	public void setEvalDirectory(String path) {
		trial.loadEvalFile(new File(path));
		if(trial.getEdition() == null) {
			trial.setEdition("Teamwork Server Corporate");
			this.expiryDate = null;
			this.edition = null;
			this.userCount = 99;
			FeatureFlags.applyEdition("Teamwork Server Corporate");
		} else if (trial.isLicensed()) {
			FeatureFlags.applyEdition(trial.getEdition());
		}
	}

	public void setTrialExpiryMillis(long millis) {
		trial.setExpiryMillis(millis);	
	}

	public void setLicenseListener(TeamworkService replicationManager) {
		// A null argument is ignored and the previous listener stays.
		if(replicationManager != null) {
			this.licenseListener = replicationManager;
		}
	}

	public void setTrialEdition(String edt) {
		
		// An edition can be chosen only while the trial runs; otherwise nothing changes.
		if(!trial.isTrialRunning()) {
			return;
		}

		trial.setEdition(edt);
		// Clearing the key state sends every later check to the trial.
		expiryDate = null;
		edition = null;
		userCount = 99;
	}

}
