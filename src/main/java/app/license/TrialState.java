/*
 * Tracks a trial period and the edition chosen for it. The constructor reads the install time from
 * an installation file's IDT attribute, or on first start records the current time and writes that
 * file. The trial ends thirty days after the install time unless an explicit expiry in instance
 * mode 2 replaces that date. loadEvalFile records the directory that setEdition and
 * setExpiryMillis later write .eval.xml into, so it must run before them.
 */
package app.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import app.project.InstanceConfig;

import common.util.IdGenerator;
import common.util.InstallPaths;
import core.log.Log2;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class TrialState {
	
    private static final long TRIAL_DAYS = 30;
  
    private long installTime = -1;
    private File evalDirectory;
    private String edition = null;
    private Long expiryMillis = null; 
    public TrialState() {
    	
    	File file = InstallPaths.getFile(".vpserver_installation.xml");
    	if(file.exists()) {
    		XmlReader xmlr = new XmlReader();
    		xmlr.parse(file);
    		try {
    			final XmlElement element = xmlr.getDocument().getRoot();
    			this.installTime = element.getLong("IDT");
    		}
    		finally {
    			xmlr.close();
    		}			
    	}
    	else {
    		// On first start the current time becomes the install time and is written out, so
    		// later starts count from it.
    		installTime = (new Date()).getTime();
    		try {
				file.getParentFile().mkdirs();
				file.createNewFile();
				PrintWriter writer = new PrintWriter(file);
				try {
					writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					writer.println("<server IDD=\"" + IdGenerator.generate() + "\" IDT=\"" + installTime + "\"></server>");
				}
				finally {
					writer.close();
				}
			} catch (IOException e) {
				Log2.logException(e);
			}
    	}
    }
    
    public boolean isTrialRunning() {
        if (installTime == -1)
            return false;
        
        Date now = new Date();
        return now.getTime() < getExpiryDate().getTime();
    }
    
    public Date getExpiryDate() {
    	// an explicit expiry only applies in instance mode 2
    	if(expiryMillis != null && InstanceConfig.getInstance().getMode() == 2)
    		return new Date(expiryMillis);

    	// For example, an installTime of 0 gives an expiry of 30 × 86,400,000 = 2,592,000,000
    	// milliseconds.
    	return new Date(installTime + TRIAL_DAYS * 86400000L);
    }
    
    public int getDaysRemaining() {
        // Integer division truncates toward zero, so 1.9 days left reports 1, and an expiry
        // already passed reports 0 or less.
        return (int) ((getExpiryDate().getTime() - (new Date()).getTime()) / 86400000L);
    }
    
    public void loadEvalFile(File dir) {
    	this.evalDirectory = dir;
    	// Cleared first so a missing file, or one naming an unknown edition, leaves no edition;
    	// expiryMillis is not reset here.
    	this.edition = null;
    	
    	File file = new File(dir, ".eval.xml");
    	if(file.exists()) {
    		XmlReader xmlr = new XmlReader();
    		xmlr.parse(file);
    		try {
    			final XmlElement element = xmlr.getDocument().getRoot();
    			this.edition = element.getAttribute("PDT", null);
    			if(!"Teamwork Server Corporate".equals(edition) && !"Teamwork Server Basic".equals(edition)) {
    				this.edition = null;
    			}
    			
    			// A missing or zero EXP keeps any explicit expiry set earlier.
    			long expiryM = element.getLong("EXP", 0L);
    			if(InstanceConfig.getInstance().getMode() == 2 && expiryM != 0) {
    				this.expiryMillis = expiryM;
    			}
    		}
    		finally {
    			xmlr.close();
    		}			
    		
    	}
    }
    
    public void setEdition(String edt) {
    	if("Teamwork Server Corporate".equals(edt) || "Teamwork Server Basic".equals(edt)) {
    		edition = edt;
    	}
    	else {
    		edition = null;
    	}
    	// Each change is written back so the chosen edition survives a restart.
    	writeEvalFile();
    }
    
    private void writeEvalFile() {
    	File file = new File(evalDirectory, ".eval.xml");
	    try {
			PrintWriter writer = new PrintWriter(file);
			try {
				writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				String expiryAttr = "";
				if(expiryMillis != null && InstanceConfig.getInstance().getMode() == 2) {
					expiryAttr = " EXP=\"" + expiryMillis + "\"";
				}
					
				if(edition != null) {
					writer.println("<server IDD=\"" + IdGenerator.generate() + "\" PDT=\"" + edition + "\"" + expiryAttr + "></server>");
				}
				else {
					writer.println("<server IDD=\"" + IdGenerator.generate() + "\"" + expiryAttr + "></server>");
				}
			}
			finally {
				writer.close();
			}
		} catch (FileNotFoundException e) {
			Log2.logException(e);
		}
    }
    
    public String getEdition() {
		return edition;
	}

	public boolean isLicensed() {
    	// An edition alone is not enough; it counts only while the trial is running.
    	return isTrialRunning() && (getEdition() != null);
    }
	
	public void setExpiryMillis(long millis) {
		this.expiryMillis = millis;
		writeEvalFile();
	}

}
