/*
 * Applies a batch of license changes, decrypted from a JSON array in the request, to users and
 * organizations in the persistent store. handle puts every incoming item on a static queue; only
 * the call that finds no run in progress drains the queue, and later calls return at once. Before
 * draining, it loads every user's stored license strings once and sorts them into lookup maps for
 * users that hold a usable license and lists for users that do not. Each drained item is matched
 * against these structures and then updated through the private update helpers. Each batch is
 * committed in its own transaction.
 */
package app.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.admin.rest.MemberResource;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.AuthKeys;
import app.project.InstanceConfig;
import app.config.OrganizationManager;
import app.command.EditionLicense;
import app.command.StandardLicense;
import app.command.LicenseCodec;
import app.command.LicenseDetails;
import app.command.ProductLicense;
import app.command.EditionLicenseDecoder;

import core.log.Log2;
import common.util.Decryptor;
import lib.xml.DataDocument;
import lib.xml.XmlReader;

import app.handler.HandlerException;
import app.handler.RequestHandler;

/**
 * Applies license updates sent as an encrypted JSON array. Requests that arrive
 * while a batch is being processed are queued and handled by the running call.
 */
public class UpdateUserLicenseService implements RequestHandler {
	public final static short ACTION_1 = 1;// deactivate license, matched by account email
	public final static short ACTION_2 = 2;// update license expiry date, matched by license email
	public final static short ACTION_3 = 3;// deactivate license, matched by serial number
	public final static short ACTION_4 = 4;// update license expiry date, matched by serial number
	public final static short ACTION_5 = 5;// deactivate license, matched by account email
	public final static short ACTION_6 = 6;// update license expiry date, matched by license email
	public final static short ACTION_7 = 7;// deactivate license, matched by account email
	public final static short ACTION_8 = 8;// update license subscription expiry date
	public final static short ACTION_9 = 9;// activate license
	public final static short ACTION_10 = 10;// deactivate license, matched by account email
	public final static short ACTION_11 = 11;// update license application expiry date
	public final static short ACTION_12 = 12;// deactivate online license
	public final static short ACTION_13 = 13;// update online expire date
	public final static short ACTION_14 = 14;// activate online edition
	public final static short ACTION_15 = 15;// deactivate forms license
	public final static short ACTION_16 = 16;// update forms expire date
	public final static short ACTION_17 = 17;// activate forms license
	public final static short ACTION_18 = 18;// deactivate tabular license
	public final static short ACTION_19 = 19;// update tabular expire date
	public final static short ACTION_20 = 20;// activate tabular license
	public final static short ACTION_21 = 21;// deactivate infoart license
	public final static short ACTION_22 = 22;// update infoart expire date
	public final static short ACTION_23 = 23;// activate infoart license
	public final static short ACTION_24 = 24;// resize cloud storage
	/**
	 * Guards pendingRequests and the check-and-set of processing, so that adding items and
	 * deciding which call drains them happen as one step.
	 */
	private static final Object LOCK = new Object();
	/**
	 * True while one handle call is draining the queue; it is static, so every instance and every
	 * request thread shares it.
	 */
	private static volatile boolean processing = false;
	/**
	 * Items waiting to be applied, shared across all calls; the running call takes a copy and
	 * clears it under LOCK on each pass.
	 */
	private static final List<JsonObject> pendingRequests = new ArrayList<JsonObject>();
	/**
	 * Decrypts the ejson attribute with the service key, queues its items, and, if no other call
	 * is draining, applies every queued item, including items queued by other threads while it
	 * runs. Each result is an UpdateUserLicenseResult element with a success attribute. A queued
	 * call reports success before its items are applied, so its response does not reflect how they
	 * turn out.
	 */
	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument reqDoc) throws HandlerException {		
		XmlReader xml = new XmlReader();
		try{
			String encrypted = reqDoc.getRoot().getAttribute("ejson");
			String json = new Decryptor().decrypt(encrypted, AuthKeys.SERVICE_KEY);
			// A null from the decryptor is turned into a failure result here; a parse failure on
			// the next line reaches the outer catch instead.
			if (json == null) {
				return xml.parse("<UpdateUserLicenseResult success=\"false\" error=\"Cannot decrypt ejson\"/>");
			}
			// The payload must be a JSON array of objects; any other shape throws inside Gson and
			// ends in the outer Throwable handler.
			JsonArray ja = new JsonParser().parse(json).getAsJsonArray();
			PersistentTransaction t = null;
			// Items are added before processing is checked, so a running call will drain them even
			// when this call returns early.
			synchronized (LOCK) {
				for (Iterator<JsonElement> iterator = ja.iterator(); iterator.hasNext();) {
					JsonElement elemt = iterator.next();
					JsonObject jo = elemt.getAsJsonObject();
					pendingRequests.add(jo);
				}
				
				// Returns without touching the inner try, so this call's finally never clears the
				// flag that the draining call owns.
				if (processing) {
					Log2.debug("[UpdateUserLicenseService] queued request");
					return xml.parse("<UpdateUserLicenseResult success=\"true\"/>");
				}
				processing = true;
			}
			try{
				// This first transaction covers the first batch; each later batch gets a fresh
				// transaction after the previous commit.
				t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
				// Each map is keyed by a decoded license and holds the user record it came from;
				// the find helpers scan these maps by email or serial number.
				Map<LicenseDetails, UserLicenseRecord> licenseKeyMap = new HashMap<LicenseDetails, UserLicenseRecord>();
				Map<ProductLicense, UserLicenseRecord> onlineLicenseMap = new HashMap<ProductLicense, UserLicenseRecord>();
				Map<EditionLicense, UserLicenseRecord> formsLicenseMap = new HashMap<EditionLicense, UserLicenseRecord>();
				Map<EditionLicenseDecoder, UserLicenseRecord> tabularLicenseMap = new HashMap<EditionLicenseDecoder, UserLicenseRecord>();
				Map<StandardLicense, UserLicenseRecord> infoartLicenseMap = new HashMap<StandardLicense, UserLicenseRecord>();
				// Reads all users in one query; the maps and lists built from this snapshot are
				// not updated as requests are applied, so every batch in this call matches against
				// the state as first loaded.
				UserLicenseRecord[] userLicenseRecords = loadLicenseRecords();
				LicenseCodec licenseCodec = new LicenseCodec();
				// Users who lack a usable license of each kind; the activation actions search only
				// these lists.
				List<UserLicenseRecord> noKeyRecords = new ArrayList<UserLicenseRecord>();
				List<UserLicenseRecord> noOnlineRecords = new ArrayList<UserLicenseRecord>();
				List<UserLicenseRecord> noFormsRecords = new ArrayList<UserLicenseRecord>();
				List<UserLicenseRecord> noTabularRecords = new ArrayList<UserLicenseRecord>();
				List<UserLicenseRecord> noInfoartRecords = new ArrayList<UserLicenseRecord>();
				for (UserLicenseRecord userLicenseRecord : userLicenseRecords) {
					LicenseDetails licenseKey = null;
					if (userLicenseRecord.getLicense() != null) {
						licenseKey = licenseCodec.decodeDetails(userLicenseRecord.getEmail(), userLicenseRecord.getLicense());
					}
					if (licenseKey != null) {
						// A decoded key of type 1 is treated like no key at all, so such users can
						// be reached only by ACTION_9.
						if (licenseKey.getType() == 1) {
							noKeyRecords.add(userLicenseRecord);
						} else {
							licenseKeyMap.put(licenseKey, userLicenseRecord);
						}
					} else {
						noKeyRecords.add(userLicenseRecord);
					}
					// An online license that fails to decode, has expired, or has edition 0 counts
					// as absent; the forms, tabular and infoart checks below apply the same rule.
					ProductLicense onlineLicense = ProductLicense.decode(userLicenseRecord.getEmail(), userLicenseRecord.getOnlineLicense());
					if (onlineLicense == null || onlineLicense.isExpired() || onlineLicense.getEdition() == 0) {
						noOnlineRecords.add(userLicenseRecord);
					} else {
						onlineLicenseMap.put(onlineLicense, userLicenseRecord);
					}
					EditionLicense formsLicense = EditionLicense.decode(userLicenseRecord.getEmail(), userLicenseRecord.getFormsLicense());
					if (formsLicense == null || formsLicense.isExpired() || formsLicense.getEdition() == 0) {
						noFormsRecords.add(userLicenseRecord);
					} else {
						formsLicenseMap.put(formsLicense, userLicenseRecord);
					}
					EditionLicenseDecoder tabularLicense = EditionLicenseDecoder.decodeEdition(userLicenseRecord.getEmail(), userLicenseRecord.getTabularLicense());
					if (tabularLicense == null || tabularLicense.isExpired() || tabularLicense.getEdition() == 0) {
						noTabularRecords.add(userLicenseRecord);
					} else {
						tabularLicenseMap.put(tabularLicense, userLicenseRecord);
					}
					StandardLicense infoartLicense = StandardLicense.decode(userLicenseRecord.getEmail(), userLicenseRecord.getInfoartLicense());
					if (infoartLicense == null || infoartLicense.isExpired() || infoartLicense.getEdition() == 0) {
						noInfoartRecords.add(userLicenseRecord);
					} else {
						infoartLicenseMap.put(infoartLicense, userLicenseRecord);
					}
				}
				// Collects emails from activation requests that matched no user but named an
				// organization, mapped to that organization's id, for the thread started after the
				// final commit.
				Map<String, Integer> usernameAndOrgId = new HashMap<String, Integer>();
				// Runs until a pass finds the queue empty; requests queued during one pass become
				// the next batch.
				do {
					JsonObject[] joArray = null;
					synchronized (LOCK) {
						// Copies and clears under LOCK so that items added during processing are
						// kept for the next pass.
						joArray = pendingRequests.toArray(new JsonObject[pendingRequests.size()]);
						pendingRequests.clear();
						// The flag is cleared while LOCK is still held, so a caller that arrives
						// after this point sees processing false and starts its own run instead of
						// queuing into a loop that has ended.
						if (joArray.length <= 0) {
							processing = false;
							Log2.debug("[UpdateUserLicenseService] finish");
							break;
						}
					}
					Log2.debug("[UpdateUserLicenseService] processing " + joArray.length + " requests");
					for (JsonObject jo : joArray) {
						// A missing type member makes jo.get return null and throw here, which
						// ends the whole run in the outer handler.
						short actionType = jo.get("type").getAsShort();
						// Storage resizing needs no user lookup; it edits the organization whose
						// domain equals vposEntry and then skips the rest of this item.
						if (actionType == ACTION_24) {// resize cloud storage
							String org = jo.get("vposEntry").getAsString();
							String edition = jo.get("edition").getAsString();
							// The limit is set only when the edition name maps to a number of at
							// least 5; other editions leave the organization unchanged.
							if (org != null && ProductLicense.editionFromName(edition) >= 5) {
								VPOrganizationCriteria orgqc = new VPOrganizationCriteria();
								orgqc.domain.eq(org);
								orgqc.setMaxResults(1);
								VPOrganization vpOrg = orgqc.uniqueVPOrganization();
								if (vpOrg != null) {
									vpOrg.setOnlineStorageUsageLimit(1048576L);
									VPOrganizationDAO.save(vpOrg);
								}
							}
							continue;
						}						
						// Stays null for the activation actions and for unknown types; activations
						// build their own user lists below.
						List<VPUser> user_ids = null;
						switch (actionType) {
							case ACTION_1:
							case ACTION_5:
								// Matches on the account email stored in the user record, among
								// keys of type 3.
								user_ids = findUsersByKindAndEmail(licenseKeyMap, 3, jo.get("vpos_email").getAsString());
								break;
							case ACTION_2:
							case ACTION_6:
								// Matches on the email held inside the decoded key, among keys of
								// type 3.
								user_ids = findUsersByLicenseKey(licenseKeyMap, 3, jo.get("email").getAsString());
								break;
							case ACTION_3:
							case ACTION_4:
								// Matches the serial number exactly and case-sensitively, among
								// keys of type 4.
								user_ids = findUsersByLicenseKey(licenseKeyMap, 4, jo.get("serialNumber").getAsString());
								break;
							case ACTION_7:
								user_ids = findUsersByKindAndEmail(licenseKeyMap, 5, jo.get("vpos_email").getAsString());
								break;
							case ACTION_8:
								user_ids = findUsersByLicenseKey(licenseKeyMap, 5, jo.get("email").getAsString());
								break;
							case ACTION_10:
								user_ids = findUsersByKindAndEmail(licenseKeyMap, 2, jo.get("vpos_email").getAsString());
								break;
							case ACTION_11:
								user_ids = findUsersByLicenseKey(licenseKeyMap, 2, jo.get("email").getAsString());
								break;
							case ACTION_12:
							case ACTION_13:
								user_ids = findUsersByOnlineLicense(onlineLicenseMap, jo.get("email").getAsString());
								// An expiry update for an email that holds no current online
								// license becomes an activation, so the ACTION_14 branch below
								// creates the license.
								if (user_ids.isEmpty() && actionType == ACTION_13) {
									actionType = ACTION_14;
								}
								break;
							case ACTION_15:
							case ACTION_16:
								user_ids = findUsersByFormsLicense(formsLicenseMap, jo.get("email").getAsString());
								break;
							case ACTION_18:
							case ACTION_19:
								user_ids = findUsersByTabularLicense(tabularLicenseMap, jo.get("email").getAsString());
								break;
							case ACTION_21:
							case ACTION_22:
								user_ids = findUsersByInfoartLicense(infoartLicenseMap, jo.get("email").getAsString());
								break;
						}						
						// Gives a type 5 key to every user without a usable key whose account
						// email equals the request email, ignoring case.
						if (actionType == ACTION_9) {// activate license
							String userEmail = jo.get("email").getAsString();
							List<UserLicenseRecord> license_records = new ArrayList<UserLicenseRecord>();
							for (UserLicenseRecord userLicenseRecord : noKeyRecords) {
								if (userLicenseRecord.getEmail().equalsIgnoreCase(userEmail)) {
									license_records.add(userLicenseRecord);
								}
							}
							List<VPUser> users = loadUsersByRecords(license_records);
							for (VPUser usr : users) {								
								// These members are read once per matched user; if any one is
								// missing, the run stops in the outer handler.
								String subExpiryDate = jo.get("subExpireDate").getAsString();
								String edition = jo.get("edition").getAsString();
								// The key's user name comes from the request's username member, as
								// stored by setUserName below.
								String serialNumber = jo.get("username").getAsString();
								String version = jo.get("version").getAsString();
								LicenseDetails licenseKey = new LicenseDetails();
								licenseKey.setEmail(userEmail);
								licenseKey.setType(5);
								licenseKey.setUserName(serialNumber);
								licenseKey.setVersion(version);
								// Stores the new key first because updateLicense decodes
								// usr.getLicense(); without this step it would find no key and
								// return without changes.
								usr.setLicense(licenseCodec.encodeDetails(usr.getInfo().getEmail(), licenseKey));								
								updateLicense(usr, subExpiryDate, edition);									
								VPUserDAO.save(usr);
							}
						} else if (actionType == ACTION_14) {// activate online edition
							String email = jo.get("email").getAsString();
							List<UserLicenseRecord> license_records = new ArrayList<UserLicenseRecord>();
							for (UserLicenseRecord userLicenseRecord : noOnlineRecords) {
								if (userLicenseRecord.getEmail().equalsIgnoreCase(email)) {
									license_records.add(userLicenseRecord);
								}
							}
							Log2.debug("[UpdateUserLicenseService] New online license for " +  email + ", " + license_records.size());
							boolean isUserFound = false; 
							List<VPUser> users = loadUsersByRecords(license_records);
							for (VPUser usr : users) {								
								String subExpiryDate = jo.get("subExpireDate").getAsString();
								String edition = jo.get("edition").getAsString();
								// Only the email is set here; updateOnlineLicense then fills in
								// the expiry date, edition and evaluation flag before saving.
								ProductLicense onlineLicense = new ProductLicense();
								onlineLicense.setEmail(email);
								usr.setOnlineLicense(onlineLicense.encode(usr.getInfo().getEmail()));								
								updateOnlineLicense(usr, subExpiryDate, edition);									
								VPUserDAO.save(usr);
								Log2.debug("[UpdateUserLicenseService] Updated online license for " + email + " to " + edition + ", " + subExpiryDate);
								isUserFound = true;
							}
							// When no existing user matched, the organization id for vposEntry is
							// recorded against the email instead of changing any user.
							if (!isUserFound && jo.has("vposEntry")) {
								String org = jo.get("vposEntry").getAsString();
								VPOrganizationCriteria orgqc = new VPOrganizationCriteria();
								orgqc.domain.eq(org);
								orgqc.setMaxResults(1);
								// Fetches only the id column, so uniqueResult returns a number
								// rather than an organization entity.
								orgqc.setProjection(Projections.property("id"));
								Object orgId = orgqc.uniqueResult();
								if (orgId != null) {
									usernameAndOrgId.put(email, ((Number) orgId).intValue());
								}
							}
						} else if (actionType == ACTION_17) {// activate forms license
							String email = jo.get("email").getAsString();
							List<UserLicenseRecord> license_records = new ArrayList<UserLicenseRecord>();
							for (UserLicenseRecord userLicenseRecord : noFormsRecords) {
								if (userLicenseRecord.getEmail().equalsIgnoreCase(email)) {
									license_records.add(userLicenseRecord);
								}
							}
							boolean isUserFound = false; 
							List<VPUser> users = loadUsersByRecords(license_records);
							for (VPUser usr : users) {								
								String subExpiryDate = jo.get("formSubExpireDate").getAsString();
								String edition = jo.get("formEdition").getAsString();
								EditionLicense formsLicense = new EditionLicense();
								formsLicense.setEmail(email);
								usr.setFormsLicense(formsLicense.encode(usr.getInfo().getEmail()));								
								updateFormsLicense(usr, subExpiryDate, edition);									
								VPUserDAO.save(usr);
								isUserFound = true;
							}
							if (!isUserFound && jo.has("vposEntry")) {
								String org = jo.get("vposEntry").getAsString();
								VPOrganizationCriteria orgqc = new VPOrganizationCriteria();
								orgqc.domain.eq(org);
								orgqc.setMaxResults(1);
								orgqc.setProjection(Projections.property("id"));
								Object orgId = orgqc.uniqueResult();
								if (orgId != null) {
									usernameAndOrgId.put(email, ((Number) orgId).intValue());
								}
							}
						} else if (actionType == ACTION_20) {// activate tabular license
							String email = jo.get("email").getAsString();
							List<UserLicenseRecord> license_records = new ArrayList<UserLicenseRecord>();
							for (UserLicenseRecord userLicenseRecord : noTabularRecords) {
								if (userLicenseRecord.getEmail().equalsIgnoreCase(email)) {
									license_records.add(userLicenseRecord);
								}
							}
							boolean isUserFound = false; 
							List<VPUser> users = loadUsersByRecords(license_records);
							for (VPUser usr : users) {								
								String subExpiryDate = jo.get("tabularSubExpireDate").getAsString();
								String edition = jo.get("tabularEdition").getAsString();
								EditionLicenseDecoder tabularLicense = new EditionLicenseDecoder();
								tabularLicense.setEmail(email);
								usr.setTabularLicense(tabularLicense.encode(usr.getInfo().getEmail()));								
								updateTabularLicense(usr, subExpiryDate, edition);									
								VPUserDAO.save(usr);
								isUserFound = true;
							}
							if (!isUserFound && jo.has("vposEntry")) {
								String org = jo.get("vposEntry").getAsString();
								VPOrganizationCriteria orgqc = new VPOrganizationCriteria();
								orgqc.domain.eq(org);
								orgqc.setMaxResults(1);
								orgqc.setProjection(Projections.property("id"));
								Object orgId = orgqc.uniqueResult();
								if (orgId != null) {
									usernameAndOrgId.put(email, ((Number) orgId).intValue());
								}
							}
						} else if (actionType == ACTION_23) {// activate infoart license
							String email = jo.get("email").getAsString();
							List<UserLicenseRecord> license_records = new ArrayList<UserLicenseRecord>();
							for (UserLicenseRecord userLicenseRecord : noInfoartRecords) {
								if (userLicenseRecord.getEmail().equalsIgnoreCase(email)) {
									license_records.add(userLicenseRecord);
								}
							}
							boolean isUserFound = false; 
							List<VPUser> users = loadUsersByRecords(license_records);
							for (VPUser usr : users) {								
								String subExpiryDate = jo.get("infoartSubExpireDate").getAsString();
								String edition = jo.get("infoartEdition").getAsString();
								StandardLicense infoartLicense = new StandardLicense();
								infoartLicense.setEmail(email);
								usr.setInfoartLicense(infoartLicense.encode(usr.getInfo().getEmail()));								
								updateInfoartLicense(usr, subExpiryDate, edition);									
								VPUserDAO.save(usr);
								isUserFound = true;
							}
							if (!isUserFound && jo.has("vposEntry")) {
								String org = jo.get("vposEntry").getAsString();
								VPOrganizationCriteria orgqc = new VPOrganizationCriteria();
								orgqc.domain.eq(org);
								orgqc.setMaxResults(1);
								orgqc.setProjection(Projections.property("id"));
								Object orgId = orgqc.uniqueResult();
								if (orgId != null) {
									usernameAndOrgId.put(email, ((Number) orgId).intValue());
								}
							}
						} else if (user_ids == null || user_ids.isEmpty()) {							
							continue;
						}					
						switch (actionType) {					
						case ACTION_1:
						case ACTION_3:
						case ACTION_5:
						case ACTION_7:
						case ACTION_10:
							// Deactivation clears the stored key entirely rather than editing it.
							for (VPUser usr : user_ids) {
								usr.setLicense(null);							
								VPUserDAO.save(usr);
								Log2.debug("[updateUser] license deactive from CS " + usr.getInfo().getEmail());
							}
							break;
						case ACTION_2:
						case ACTION_4:
						case ACTION_6:
							// ACTION_2, 4 and 6 take the new end date from mainEndDate; ACTION_8
							// and ACTION_11 below reuse these variables with subExpireDate and
							// appExpireDate.
							String mainEndDate = jo.get("mainEndDate").getAsString();					
							String edition = jo.get("edition").getAsString();
							for (VPUser usr : user_ids) {									
								updateLicense(usr, mainEndDate, edition);
								VPUserDAO.save(usr);
							}
							break;
						case ACTION_8:
							mainEndDate = jo.get("subExpireDate").getAsString();					
							edition = jo.get("edition").getAsString();
							for (VPUser usr : user_ids) {								
								updateLicense(usr, mainEndDate, edition);
								VPUserDAO.save(usr);
							}
							break;
						case ACTION_11:
							mainEndDate = jo.get("appExpireDate").getAsString();					
							edition = jo.get("edition").getAsString();
							for (VPUser usr : user_ids) {								
								updateLicense(usr, mainEndDate, edition);
								VPUserDAO.save(usr);
							}
							break;
						case ACTION_12:
							// Unlike the other deactivations, the online license string is kept
							// but rewritten with edition 0, evaluation off and no expiry; a user
							// whose string does not decode is saved unchanged.
							for (VPUser usr : user_ids) {
								ProductLicense onlineLicense = ProductLicense.decode(usr.getInfo().getEmail(), usr.getOnlineLicense());
								if (onlineLicense != null) {
									onlineLicense.setEdition(0);
									onlineLicense.setEmail(usr.getInfo().getEmail());
									onlineLicense.setEvaluation(false);
									onlineLicense.setExpiryDate(null);
									usr.setOnlineLicense(onlineLicense.encode(usr.getInfo().getEmail()));
								}
								VPUserDAO.save(usr);
								Log2.debug("[updateUser] online license deactive from CS " + usr.getInfo().getEmail());
								
								// The current organization is swapped to the user's own around the
								// member update and restored in finally, even when that call
								// fails.
								int prevOrgId = InstanceConfig.getCurrentOrganizationId();
								InstanceConfig.setCurrentOrganizationId(usr.getOrgId());
								try{ 
									MemberResource.updateLicenseImpl(new int[] {usr.getId()});
								}catch(Exception ex) {
									Log2.logException(ex);
								}finally {
									InstanceConfig.setCurrentOrganizationId(prevOrgId);
								}
							}	
							break;
						// Only users found through onlineLicenseMap reach this case; an empty
						// match has already been turned into ACTION_14.
						case ACTION_13:
							mainEndDate = jo.get("subExpireDate").getAsString();					
							edition = jo.get("edition").getAsString();
							for (VPUser usr : user_ids) {								
								updateOnlineLicense(usr, mainEndDate, edition);
								VPUserDAO.save(usr);
							}
							break;
						// Forms, tabular and infoart deactivation reset the decoded license in the
						// same way as ACTION_12, without the member update step.
						case ACTION_15:
							for (VPUser usr : user_ids) {
								EditionLicense formsLicense = EditionLicense.decode(usr.getInfo().getEmail(), usr.getFormsLicense());
								if (formsLicense != null) {
									formsLicense.setEdition(0);
									formsLicense.setEmail(usr.getInfo().getEmail());
									formsLicense.setEvaluation(false);
									formsLicense.setExpiryDate(null);
									usr.setFormsLicense(formsLicense.encode(usr.getInfo().getEmail()));
								}
								VPUserDAO.save(usr);
								Log2.debug("[updateUser] forms license deactive from CS " + usr.getInfo().getEmail());
							}
							break;
						// The forms update reads formSubExpireDate and formEdition, the same
						// members that forms activation uses.
						case ACTION_16:
							mainEndDate = jo.get("formSubExpireDate").getAsString();					
							edition = jo.get("formEdition").getAsString();
							for (VPUser usr : user_ids) {
								updateFormsLicense(usr, mainEndDate, edition);
								VPUserDAO.save(usr);
							}
							break;
						case ACTION_18:
							for (VPUser usr : user_ids) {
								EditionLicenseDecoder tabularLicense = EditionLicenseDecoder.decodeEdition(usr.getInfo().getEmail(), usr.getTabularLicense());
								if (tabularLicense != null) {
									tabularLicense.setEdition(0);
									tabularLicense.setEmail(usr.getInfo().getEmail());
									tabularLicense.setEvaluation(false);
									tabularLicense.setExpiryDate(null);
									usr.setTabularLicense(tabularLicense.encode(usr.getInfo().getEmail()));
								}
								VPUserDAO.save(usr);
								Log2.debug("[updateUser] tabular license deactive from CS " + usr.getInfo().getEmail());
							}							
							break;
						case ACTION_19:
							mainEndDate = jo.get("tabularSubExpireDate").getAsString();					
							edition = jo.get("tabularEdition").getAsString();
							for (VPUser usr : user_ids) {								
								updateTabularLicense(usr, mainEndDate, edition);
								VPUserDAO.save(usr);
							}
							break;
						case ACTION_21:
							for (VPUser usr : user_ids) {
								StandardLicense infoartLicense = StandardLicense.decode(usr.getInfo().getEmail(), usr.getInfoartLicense());
								if (infoartLicense != null) {
									infoartLicense.setEdition(0);
									infoartLicense.setEmail(usr.getInfo().getEmail());
									infoartLicense.setEvaluation(false);
									infoartLicense.setExpiryDate(null);
									usr.setInfoartLicense(infoartLicense.encode(usr.getInfo().getEmail()));
								}
								VPUserDAO.save(usr);
								Log2.debug("[updateUser] infoart license deactive from CS " + usr.getInfo().getEmail());
							}							
							break;
						case ACTION_22:
							mainEndDate = jo.get("infoartSubExpireDate").getAsString();					
							edition = jo.get("infoartEdition").getAsString();
							for (VPUser usr : user_ids) {								
								updateInfoartLicense(usr, mainEndDate, edition);
								VPUserDAO.save(usr);
							}
							break;
						}
					}
					// Commits each batch on its own, so a later failure rolls back only the batch
					// in progress.
					t.commit();
					// Opens the transaction for the next pass; when that pass finds the queue
					// empty, this transaction is committed with no changes after the loop.
					t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
				}while(true);
				t.commit();

				// Started only after the final commit, so the thread sees the committed changes.
				if (!usernameAndOrgId.isEmpty()) {
					new ManagerUpdateThread(this, "Invite user by license", usernameAndOrgId).start();
				}
			} catch (PersistentException ex) {
				// Rollback covers only the current batch; batches already committed stay applied.
				if (t != null) {
					try {
						t.rollback();
					} catch (PersistentException ex2) {
						Log2.logException(ex2);
					}
				}
				Log2.logException(ex);
				return xml.parse("<UpdateUserLicenseResult success=\"false\" error=\""+ex.toString()+"\"/>");
			}finally{
				// Clears the flag even on failure, so a later call can start a new run; other
				// exceptions pass through here before reaching the outer catch.
				processing = false;
			}
			return xml.parse("<UpdateUserLicenseResult success=\"true\"/>");
		}catch(Throwable th){
			Log2.debug(th);
			return xml.parse("<UpdateUserLicenseResult success=\"false\" error=\""+th.toString()+"\"/>");
		}finally{
			xml.close();
		}
	}

	/**
	 * Loads id, account email and all five license strings for every user in one projection query;
	 * because it is an inner join, users without an info row are left out.
	 */
	private UserLicenseRecord[] loadLicenseRecords() throws PersistentException {		
		Query query = VPServerDesignPersistentManager.instance().getSession().createQuery("Select u.Id, ui.email, u.license, u.onlineLicense, u.formsLicense, u.tabularLicense, u.infoartLicense From " + VPUser.class.getName() + " as u inner join u." + "info" + " as ui");		
		List<?> lst = query.list();
		List<UserLicenseRecord> licenses = new ArrayList<UserLicenseRecord>();
		for (Object object : lst) {
			Object[] colArray = (Object[]) object;
			// Column positions follow the select list: 0 id, 1 email, then license, online, forms,
			// tabular and infoart strings.
			licenses.add(new UserLicenseRecord(((Number)colArray[0]).intValue(), (String)colArray[1], (String)colArray[2], (String)colArray[3], (String)colArray[4], (String)colArray[5], (String)colArray[6]));
		}
		return licenses.toArray(new UserLicenseRecord[licenses.size()]);
	}

	/**
	 * Turns record ids back into VPUser entities with one IN query; the result order follows the
	 * query, not the input list.
	 */
	private List<VPUser> loadUsersByRecords(List<UserLicenseRecord> licenseRecords) throws PersistentException {
		List<VPUser> users = new ArrayList<VPUser>();
		// Returns an empty list without querying, so no IN clause is built from an empty list.
		if (licenseRecords.isEmpty()) {
			return users;
		}		
		List<Integer> lst = new ArrayList<Integer>();
		for (UserLicenseRecord userLicenseRecord : licenseRecords) {
			lst.add(userLicenseRecord.getId());
		}		
		Query query = VPServerDesignPersistentManager.instance().getSession().createQuery("From " + VPUser.class.getName() + " where " + "Id" + " in :ids");
		query.setParameterList("ids", lst);
		List<?> results = query.list();
		for (Object object : results) {
			users.add((VPUser) object);
		}		
		return users;			
	}
	
	/**
	 * Rewrites the user's stored key with a new expiry and edition, and in one deployment setup
	 * may push the organization's expiry date later.
	 */
	private void updateLicense(VPUser usr, String mainEndDate, String edition) throws PersistentException{
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		LicenseCodec licenseCodec = new LicenseCodec();
		LicenseDetails licenseKeyFromDb = licenseCodec.decodeDetails(usr.getInfo().getEmail(), usr.getLicense());
		// A key that does not decode leaves the user unchanged; the caller still saves the user.
		if (licenseKeyFromDb == null) {
			Log2.error("UpdateUserLicenseService.updateLicense() failed to decode license " + usr.getInfo().getEmail());
			return;
		}
		Date subExpiryDate = null;
		try {
			// The date is parsed as local midnight; if parsing fails, the expiry stays as it was
			// and the organization step below is skipped, but the edition is still updated.
			subExpiryDate = dateFmt.parse(mainEndDate);
			licenseKeyFromDb.setExpiryDate(subExpiryDate.getTime());
		} catch (ParseException ex) {
			Log2.logException(ex);
		}
		// Maps edition names to numbers: Enterprise to 14, Professional to 12, Standard to 7,
		// Modeler to 5; any other name keeps the old edition.
		if ("Enterprise Edition".equals(edition)) {
			licenseKeyFromDb.setEdition(12 + 2);
		}else if ("Professional Edition".equals(edition)) {
			licenseKeyFromDb.setEdition(12);
		}else if ("Standard Edition".equals(edition)) {
			licenseKeyFromDb.setEdition(7);
		}else if ("Modeler Edition".equals(edition)) {
			licenseKeyFromDb.setEdition(5);
		}
		usr.setLicense(licenseCodec.encodeDetails(usr.getInfo().getEmail(), licenseKeyFromDb));
		
		// Organization expiry is adjusted only in mode 1 with disk usage tier 1, for organizations
		// that are not the cloud primary one.
		if (InstanceConfig.getInstance().getMode() == 1 && OrganizationManager.getDiskUsageTier() == 1) {
			if (subExpiryDate != null && !InstanceConfig.isCloudPrimaryOrg()) {
				VPOrganization org = loadOrganization(usr);
				Timestamp expiry = org.getExpiryDate();
				// 90 days after the subscription expiry date
				Timestamp newExpiry = new Timestamp(subExpiryDate.getTime() + 7776000000L);
				// The expiry only moves later; an end date that gives an earlier value leaves the
				// organization untouched.
				if (newExpiry.after(expiry)) {
					org.setExpiryDate(newExpiry);
					VPOrganizationDAO.save(org);
				}
			}
		}
	}
	
	/**
	 * Loads the user's organization by its id; callers use the result without a null check.
	 */
	private VPOrganization loadOrganization(VPUser usr) throws PersistentException {
		return VPOrganizationDAO.loadVPOrganizationByORMID(usr.getOrgId());		
	}
	
	/**
	 * Decodes the user's online license and writes back a new expiry, edition and non-evaluation
	 * flag, then may extend the organization's expiry and adjust its storage limit.
	 */
	private void updateOnlineLicense(VPUser usr, String mainEndDate, String edition) throws PersistentException{
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		ProductLicense onlineLicenseFromDb = ProductLicense.decode(usr.getInfo().getEmail(), usr.getOnlineLicense());
		Date subExpiryDate = null;
		try {
			subExpiryDate = dateFmt.parse(mainEndDate);
			// Adds 86400000 ms, one day, so the stored expiry is the midnight after the given
			// date; for example, a date parsed as midnight at time T becomes T + 86400000.
			onlineLicenseFromDb.setExpiryDate(subExpiryDate.getTime() + 24 * 60 * 60 * 1000);
		} catch (ParseException ex) {
			Log2.logException(ex);
		}
		onlineLicenseFromDb.setEdition(edition);
		onlineLicenseFromDb.setEvaluation(false);
		usr.setOnlineLicense(onlineLicenseFromDb.encode(usr.getInfo().getEmail()));

		int prevOrgId = InstanceConfig.getCurrentOrganizationId();
		// The organization checks below run while the user's organization is the current one; the
		// previous id is restored in finally.
		InstanceConfig.setCurrentOrganizationId(usr.getOrgId());
		try {
			if (InstanceConfig.getInstance().getMode() == 1 && OrganizationManager.getDiskUsageTier() == 1) {
				if (subExpiryDate != null && !InstanceConfig.isCloudPrimaryOrg()) {
					VPOrganization org = loadOrganization(usr);
					Timestamp expiry = org.getExpiryDate();
					// 90 days after the subscription expiry date
					Timestamp newExpiry = new Timestamp(subExpiryDate.getTime() + 7776000000L);
					if (newExpiry.after(expiry)) {
						org.setExpiryDate(newExpiry);
						VPOrganizationDAO.save(org);
					}
				}
			}
			// Storage limits are applied only in cloud or embedded setups, and only when the user
			// holds the manager role.
			if (InstanceConfig.isCloudOrEmbedded() && usr.getManagerRole()) {
				long limit = 1048576L;
				// Uses 104857600 for a license that has not expired with a product code of at
				// least 5; otherwise the default is 1048576.
				if (!onlineLicenseFromDb.isExpired() && onlineLicenseFromDb.getProductCode(false) >= 5) {
					limit = 104857600L;
				}
				
				VPOrganization org = loadOrganization(usr);
				// The organization is saved only when the limit actually changes.
				if (org.getOnlineStorageUsageLimit() != limit) {
					org.setOnlineStorageUsageLimit(limit);
					VPOrganizationDAO.save(org);
				}
			}
		} catch (Exception ex) {
			Log2.logException(ex);
		} finally {
			InstanceConfig.setCurrentOrganizationId(prevOrgId);
		}
	}
	
	/**
	 * Same pattern as updateOnlineLicense for the forms license: the expiry is one day past the
	 * date, but there is no organization switch and no storage limit step.
	 */
	private void updateFormsLicense(VPUser usr, String mainEndDate, String edition) throws PersistentException{
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		EditionLicense formsLicenseFromDb = EditionLicense.decode(usr.getInfo().getEmail(), usr.getFormsLicense());
		Date subExpiryDate = null;
		try {
			subExpiryDate = dateFmt.parse(mainEndDate);
			formsLicenseFromDb.setExpiryDate(subExpiryDate.getTime() + 24 * 60 * 60 * 1000);
		} catch (ParseException ex) {
			Log2.logException(ex);
		}
		formsLicenseFromDb.setEdition(edition);
		formsLicenseFromDb.setEvaluation(false);
		usr.setFormsLicense(formsLicenseFromDb.encode(usr.getInfo().getEmail()));
		
		if (InstanceConfig.getInstance().getMode() == 1 && OrganizationManager.getDiskUsageTier() == 1) {
			if (subExpiryDate != null && !InstanceConfig.isCloudPrimaryOrg()) {
				VPOrganization org = loadOrganization(usr);
				Timestamp expiry = org.getExpiryDate();
				// 90 days after the subscription expiry date
				Timestamp newExpiry = new Timestamp(subExpiryDate.getTime() + 7776000000L);
				if (newExpiry.after(expiry)) {
					org.setExpiryDate(newExpiry);
					VPOrganizationDAO.save(org);
				}
			}
		}
	}
	
	/**
	 * Applies the same steps to the tabular license string.
	 */
	private void updateTabularLicense(VPUser usr, String mainEndDate, String edition) throws PersistentException{
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		EditionLicenseDecoder formsLicenseFromDb = EditionLicenseDecoder.decodeEdition(usr.getInfo().getEmail(), usr.getTabularLicense());
		Date subExpiryDate = null;
		try {
			subExpiryDate = dateFmt.parse(mainEndDate);
			formsLicenseFromDb.setExpiryDate(subExpiryDate.getTime() + 24 * 60 * 60 * 1000);
		} catch (ParseException ex) {
			Log2.logException(ex);
		}
		formsLicenseFromDb.setEdition(edition);
		formsLicenseFromDb.setEvaluation(false);
		usr.setTabularLicense(formsLicenseFromDb.encode(usr.getInfo().getEmail()));
		
		if (InstanceConfig.getInstance().getMode() == 1 && OrganizationManager.getDiskUsageTier() == 1) {
			if (subExpiryDate != null && !InstanceConfig.isCloudPrimaryOrg()) {
				VPOrganization org = loadOrganization(usr);
				Timestamp expiry = org.getExpiryDate();
				// 90 days after the subscription expiry date
				Timestamp newExpiry = new Timestamp(subExpiryDate.getTime() + 7776000000L);
				if (newExpiry.after(expiry)) {
					org.setExpiryDate(newExpiry);
					VPOrganizationDAO.save(org);
				}
			}
		}
	}
	
	/**
	 * Applies the same steps to the infoart license string.
	 */
	private void updateInfoartLicense(VPUser usr, String mainEndDate, String edition) throws PersistentException{
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		StandardLicense infoartLicenseFromDb = StandardLicense.decode(usr.getInfo().getEmail(), usr.getInfoartLicense());
		Date subExpiryDate = null;
		try {
			subExpiryDate = dateFmt.parse(mainEndDate);
			infoartLicenseFromDb.setExpiryDate(subExpiryDate.getTime() + 24 * 60 * 60 * 1000);
		} catch (ParseException ex) {
			Log2.logException(ex);
		}
		infoartLicenseFromDb.setEdition(edition);
		infoartLicenseFromDb.setEvaluation(false);
		usr.setInfoartLicense(infoartLicenseFromDb.encode(usr.getInfo().getEmail()));
		
		if (InstanceConfig.getInstance().getMode() == 1 && OrganizationManager.getDiskUsageTier() == 1) {
			if (subExpiryDate != null && !InstanceConfig.isCloudPrimaryOrg()) {
				VPOrganization org = loadOrganization(usr);
				Timestamp expiry = org.getExpiryDate();
				// 90 days after the subscription expiry date
				Timestamp newExpiry = new Timestamp(subExpiryDate.getTime() + 7776000000L);
				if (newExpiry.after(expiry)) {
					org.setExpiryDate(newExpiry);
					VPOrganizationDAO.save(org);
				}
			}
		}
	}
	
	/**
	 * Finds users whose decoded key has the given type and whose serial number (kind 4) or key
	 * email (other kinds) equals key.
	 */
	private List<VPUser> findUsersByLicenseKey(Map<LicenseDetails, UserLicenseRecord> licenseKeyMap, int kind, String key) throws PersistentException{
		List<UserLicenseRecord> records = new ArrayList<UserLicenseRecord>();
		for (Map.Entry<LicenseDetails, UserLicenseRecord> entry : licenseKeyMap.entrySet()) {
			LicenseDetails licenseKey = entry.getKey();
			String s;
			// kind 4 is matched by serial number, the others by email
			if (kind == 4) {
				s = licenseKey.getSerialNumber();
			} else {
				s = licenseKey.getEmail().toLowerCase();
				// Both sides are lowercased, so email matches ignore case while serial numbers
				// must match exactly.
				key = key.toLowerCase();
			}
			if (licenseKey.getType() == kind && s != null && s.equals(key)) {
				records.add(entry.getValue());
			}
		}		
		return loadUsersByRecords(records);
	}

	/**
	 * Unlike findUsersByLicenseKey, this compares the account email from the user record, not the
	 * email inside the key.
	 */
	private List<VPUser> findUsersByKindAndEmail(Map<LicenseDetails, UserLicenseRecord> licenseKeyMap, int kind, String email) throws PersistentException{
		List<UserLicenseRecord> records = new ArrayList<UserLicenseRecord>();
		for (Map.Entry<LicenseDetails, UserLicenseRecord> entry : licenseKeyMap.entrySet()) {
			LicenseDetails licenseKey = entry.getKey();
			if (licenseKey.getType() == kind && email.equalsIgnoreCase(entry.getValue().getEmail())) {
				records.add(entry.getValue());
			}
		}		
		return loadUsersByRecords(records);
	}

	/**
	 * Matches the email inside each current online license, ignoring case; entries with a null
	 * email never match.
	 */
	private List<VPUser> findUsersByOnlineLicense(Map<ProductLicense, UserLicenseRecord> onlineLicenseMap, String email) throws PersistentException{
		List<UserLicenseRecord> records = new ArrayList<UserLicenseRecord>();
		for (Map.Entry<ProductLicense, UserLicenseRecord> entry : onlineLicenseMap.entrySet()) {
			ProductLicense licenseKey = entry.getKey();
			if (licenseKey.getEmail() != null && licenseKey.getEmail().equalsIgnoreCase(email)) {
				records.add(entry.getValue());
			}
		}		
		return loadUsersByRecords(records);
	}
	
	/**
	 * Matches forms licenses the same way.
	 */
	private List<VPUser> findUsersByFormsLicense(Map<EditionLicense, UserLicenseRecord> formsLicenseMap, String email) throws PersistentException{
		List<UserLicenseRecord> records = new ArrayList<UserLicenseRecord>();
		for (Map.Entry<EditionLicense, UserLicenseRecord> entry : formsLicenseMap.entrySet()) {
			EditionLicense licenseKey = entry.getKey();
			if (licenseKey.getEmail() != null && licenseKey.getEmail().equalsIgnoreCase(email)) {
				records.add(entry.getValue());
			}
		}		
		return loadUsersByRecords(records);
	}
	
	/**
	 * Matches tabular licenses the same way.
	 */
	private List<VPUser> findUsersByTabularLicense(Map<EditionLicenseDecoder, UserLicenseRecord> tabularLicenseMap, String email) throws PersistentException{
		List<UserLicenseRecord> records = new ArrayList<UserLicenseRecord>();
		for (Map.Entry<EditionLicenseDecoder, UserLicenseRecord> entry : tabularLicenseMap.entrySet()) {
			EditionLicenseDecoder licenseKey = entry.getKey();
			if (licenseKey.getEmail() != null && licenseKey.getEmail().equalsIgnoreCase(email)) {
				records.add(entry.getValue());
			}
		}		
		return loadUsersByRecords(records);
	}
	
	/**
	 * Matches infoart licenses the same way.
	 */
	private List<VPUser> findUsersByInfoartLicense(Map<StandardLicense, UserLicenseRecord> infoartLicenseMap, String email) throws PersistentException{
		List<UserLicenseRecord> records = new ArrayList<UserLicenseRecord>();
		for (Map.Entry<StandardLicense, UserLicenseRecord> entry : infoartLicenseMap.entrySet()) {
			StandardLicense licenseKey = entry.getKey();
			if (licenseKey.getEmail() != null && licenseKey.getEmail().equalsIgnoreCase(email)) {
				records.add(entry.getValue());
			}
		}		
		return loadUsersByRecords(records);
	}
}
