/*
 * Holds one contact record as plain mutable fields: name parts, up to three emails, eight phone
 * slots that each have a number, a label and an ID, work and home addresses with country IDs, a
 * web page, a category, notes, two int record numbers and four accumulated "full" strings. Every
 * String getter turns a null field into a default the first time it is read and stores that
 * default back, so reads also write: text fields get "" and ID fields get "0". createEmailPacket
 * builds its output from the three email slots through those getters. The addFull* methods grow
 * "{##}"-joined lists in the fullEmail, fullPhoneNumbers, fullAddresses and fullWebPages fields,
 * and the matching setters replace a whole list.
 */
package com.evriria.types;

public class IEContact {
	/**
	 * All String fields start null and change only through their setters or through a getter's
	 * null-to-default step, so a field read once through its getter stays non-null until a setter
	 * stores null again.
	 */
	private String prefix;
	private String firstName;
	private String lastName;
	private String email1;
	private String email2;
	private String email3;
	/**
	 * Each emailNId pairs with emailN, and createEmailPacket writes it after that address. Its
	 * getter yields "0" when the ID is unset.
	 */
	private String email1Id;
	private String email2Id;
	private String email3Id;
	private String companyName;
	private String jobTitle;
	private String workPhone1;
	/**
	 * Each phone slot is a triple of number, label and ID stored in three independent fields;
	 * labels default to "" and IDs to "0" when read through the getters.
	 */
	private String workPhone1Label;
	private String workPhone1ID;
	private String workPhone2;
	private String workPhone2Label;
	private String workPhone2ID;
	private String homePhone1;
	private String homePhone1Label;
	private String homePhone1ID;
	private String homePhone2;
	private String homePhone2Label;
	private String homePhone2ID;
	private String mobile;
	private String mobileLabel;
	private String mobilePhone1ID;
	private String pager;
	private String pagerID;
	private String pagerLabel;
	private String fax;
	private String faxID;
	private String faxLabel;
	private String otherPhone;
	private String otherPhoneID;
	private String otherPhoneLabel;
	private String pin;
	private String suffix;
	private String workAddress1;
	private String workAddress2;
	private String workCity;
	private String workState;
	private String workZip;
	private String workCountry;
	/**
	 * Country IDs sit beside the free-text country fields and default to "0"; nothing in this
	 * class derives one from the other.
	 */
	private String workCountryID;
	private String homeAddress1;
	private String homeAddress2;
	private String homeCity;
	private String homeState;
	private String homeZip;
	private String homeCountry;
	private String webPage;
	private String homeCountryID;
	private String category;
	/**
	 * recID and iERecID are ints, so they start at 0 and their getters return the field unchanged
	 * with no default step.
	 */
	private int recID;
	private String notes;
	private String webID;
	private String user2;
	private String user3;
	private String user4;
	private int iERecID;
	/**
	 * The four full* fields hold "{##}"-joined lists that the addFull* methods build up or their
	 * setters set whole.
	 */
	private String fullPhoneNumbers;
	private String fullEmail;
	private String fullAddresses;
	private String fullWebPages;

	/**
	 * Builds a one-line labelled dump by concatenation. Most values go through getters, so any
	 * null String field read this way is replaced in the object by "" or "0", and calling toString
	 * therefore changes state. user2, user3, user4 and iERecID are read straight from the fields,
	 * so this call does not default those user fields. suffix, the email and phone IDs and both
	 * country IDs are left out of the output.
	 */
	public String toString() {
		return "Prefix:" + getPrefix() + " FN: " + getFirstName() + " LN:" + getLastName() + " Email 1:"
				+ getEmail1() + " Email 2:" + getEmail2() + " Email 3:" + getEmail3() + " CompName:"
				+ getCompanyName() + "JobTitle:" + getJobTitle() + " workNum1:" + getWorkPhone1()
				+ " workPhone1Label" + getWorkPhone1Label() + " workNum2:" + getWorkPhone2() + " workPhone2Label"
				+ getWorkPhone2Label() + " homePhone1:" + getHomePhone1() + " homePhone1Label"
				+ getHomePhone1Label() + " homePhone2:" + getHomePhone2() + " homePhone2Label"
				+ getHomePhone2Label() + " mobile:" + getMobile() + " mobileLabel: " + getMobileLabel()
				+ " pager:" + getPager() + " pagerLabel: " + getPagerLabel() + " fax:" + getFax()
				+ " faxLabel" + getFaxLabel() + " otherPhone:" + getOtherPhone() + " otherPhoneLabel"
				+ getOtherPhoneLabel() + " pin:" + getPin() + " workAddress1:" + getWorkAddress1()
				+ " workAddress2:" + getWorkAddress2() + " workCity:" + getWorkCity() + " workState:"
				+ getWorkState() + " workZip:" + getWorkZip() + " workCountry:" + getWorkCountry()
				+ " homeAddress1:" + getHomeAddress1() + " homeAddress2:" + getHomeAddress2()
				+ " homeCity:" + getHomeCity() + " homeState:" + getHomeState() + " homeZip:" + getHomeZip()
				+ " homeCountry:" + getHomeCountry() + " category:" + getCategory() + " recID:" + getRecID()
				+ " notes:" + getNotes() + " webPage:" + getWebPage() + " web ID:" + getWebID() + " user2:"
				+ user2 + " user3:" + user3 + " user4:" + user4 + " IERecID: " + iERecID + " FullEmail:"
				+ getFullEmail() + " FullPhone: " + getFullPhoneNumbers() + " FullAddress: "
				+ getFullAddresses() + " FullWeb: " + getFullWebPages();
	}

	/**
	 * Like every String getter here, this replaces a null field with "" and stores it, so the
	 * first read both returns the default and sets it; later reads return the stored value.
	 */
	public String getPrefix() {
		if (prefix == null) {
			prefix = "";
		}
		return prefix;
	}

	/**
	 * Setters store the argument as given, null included; a stored null reads back as the default
	 * on the next get.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getFirstName() {
		if (firstName == null) {
			firstName = "";
		}
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		if (lastName == null) {
			lastName = "";
		}
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail1() {
		if (email1 == null) {
			email1 = "";
		}
		return email1;
	}

	public void setEmail1(String email) {
		this.email1 = email;
	}

	/**
	 * ID getters differ from text getters only in their default: an unset ID reads as "0", and
	 * createEmailPacket writes that as the third part of an entry.
	 */
	public String getEmail1Id() {
		if (email1Id == null) {
			email1Id = "0";
		}
		return email1Id;
	}

	public void setEmail1Id(String _id) {
		this.email1Id = _id;
	}

	public String getEmail2Id() {
		if (email2Id == null) {
			email2Id = "0";
		}
		return email2Id;
	}

	public void setEmail2Id(String _id) {
		this.email2Id = _id;
	}

	public String getEmail3Id() {
		if (email3Id == null) {
			email3Id = "0";
		}
		return email3Id;
	}

	public void setEmail3Id(String _id) {
		this.email3Id = _id;
	}

	public String getEmail2() {
		if (email2 == null) {
			email2 = "";
		}
		return email2;
	}

	public void setEmail2(String email) {
		this.email2 = email;
	}

	public String getEmail3() {
		if (email3 == null) {
			email3 = "";
		}
		return email3;
	}

	public void setEmail3(String email) {
		this.email3 = email;
	}

	/**
	 * Joins the non-empty emails in slot order 1, 2, 3 as "Email|address|id" entries separated by
	 * commas, and skips an empty or null slot together with its ID. Example: email1 "", email2
	 * "a@b" and email2Id unset gives "Email|a@b|0"; three empty slots give "". Reading the emails
	 * defaults any null email field, but an ID field is defaulted only when its email is
	 * non-empty, because the ID getter is called only inside the matching branch.
	 */
	public String createEmailPacket() {
		String emailStr = "";
		if (getEmail1().length() > 0) {
			emailStr = "Email|" + getEmail1() + "|" + getEmail1Id();
		}
		// A comma goes only between entries, so an empty email1 leaves no leading comma.
		if (getEmail2().length() > 0) {
			emailStr += (emailStr.length() > 0 ? "," : "") + "Email|" + getEmail2() + "|" + getEmail2Id();
		}
		if (getEmail3().length() > 0) {
			// With email1 "x", email2 empty and email3 "z", both IDs unset, the result is
			// "Email|x|0,Email|z|0" with a single comma, because email2 added nothing.
			emailStr += (emailStr.length() > 0 ? "," : "") + "Email|" + getEmail3() + "|" + getEmail3Id();
		}
		return emailStr;
	}

	public String getCompanyName() {
		if (companyName == null) {
			companyName = "";
		}
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getJobTitle() {
		if (jobTitle == null) {
			jobTitle = "";
		}
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getWorkPhone1() {
		if (workPhone1 == null) {
			workPhone1 = "";
		}
		return workPhone1;
	}

	public void setWorkPhone1(String workPhone1) {
		this.workPhone1 = workPhone1;
	}

	public String getWorkPhone2() {
		if (workPhone2 == null) {
			workPhone2 = "";
		}
		return workPhone2;
	}

	public void setWorkPhone2(String workPhone2) {
		this.workPhone2 = workPhone2;
	}

	public String getHomePhone1() {
		if (homePhone1 == null) {
			homePhone1 = "";
		}
		return homePhone1;
	}

	public void setHomePhone1(String homePhone1) {
		this.homePhone1 = homePhone1;
	}

	public String getHomePhone2() {
		if (homePhone2 == null) {
			homePhone2 = "";
		}
		return homePhone2;
	}

	public void setHomePhone2(String homePhone2) {
		this.homePhone2 = homePhone2;
	}

	public String getMobile() {
		if (mobile == null) {
			mobile = "";
		}
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPager() {
		if (pager == null) {
			pager = "";
		}
		return pager;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public String getFax() {
		if (fax == null) {
			fax = "";
		}
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getOtherPhone() {
		if (otherPhone == null) {
			otherPhone = "";
		}
		return otherPhone;
	}

	public void setOtherPhone(String otherPhone) {
		this.otherPhone = otherPhone;
	}

	public String getPin() {
		if (pin == null) {
			pin = "";
		}
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * Work and home addresses are each split into two street lines, city, state, zip, country text
	 * and a country ID. Nothing here merges them into fullAddresses, which is filled only through
	 * addFullAddress or setFullAddresses.
	 */
	public String getWorkAddress1() {
		if (workAddress1 == null) {
			workAddress1 = "";
		}
		return workAddress1;
	}

	public void setWorkAddress1(String workAddress1) {
		this.workAddress1 = workAddress1;
	}

	public String getWorkAddress2() {
		if (workAddress2 == null) {
			workAddress2 = "";
		}
		return workAddress2;
	}

	public void setWorkAddress2(String workAddress2) {
		this.workAddress2 = workAddress2;
	}

	public String getWorkCity() {
		if (workCity == null) {
			workCity = "";
		}
		return workCity;
	}

	public void setWorkCity(String workCity) {
		this.workCity = workCity;
	}

	public String getWorkState() {
		if (workState == null) {
			workState = "";
		}
		return workState;
	}

	public void setWorkState(String workState) {
		this.workState = workState;
	}

	public String getWorkZip() {
		if (workZip == null) {
			workZip = "";
		}
		return workZip;
	}

	public void setWorkZip(String workZip) {
		this.workZip = workZip;
	}

	public String getWorkCountry() {
		if (workCountry == null) {
			workCountry = "";
		}
		return workCountry;
	}

	public void setWorkCountry(String workCountry) {
		this.workCountry = workCountry;
	}

	public String getWorkCountryID() {
		if (workCountryID == null) {
			workCountryID = "0";
		}
		return workCountryID;
	}

	public void setWorkCountryID(String _workCountryID) {
		this.workCountryID = _workCountryID;
	}

	public String getHomeAddress1() {
		if (homeAddress1 == null) {
			homeAddress1 = "";
		}
		return homeAddress1;
	}

	public void setHomeAddress1(String homeAddress1) {
		this.homeAddress1 = homeAddress1;
	}

	public String getHomeAddress2() {
		if (homeAddress2 == null) {
			homeAddress2 = "";
		}
		return homeAddress2;
	}

	public void setHomeAddress2(String homeAddress2) {
		this.homeAddress2 = homeAddress2;
	}

	public String getHomeCity() {
		if (homeCity == null) {
			homeCity = "";
		}
		return homeCity;
	}

	public void setHomeCity(String homeCity) {
		this.homeCity = homeCity;
	}

	public String getHomeState() {
		if (homeState == null) {
			homeState = "";
		}
		return homeState;
	}

	public void setHomeState(String homeState) {
		this.homeState = homeState;
	}

	public String getHomeZip() {
		if (homeZip == null) {
			homeZip = "";
		}
		return homeZip;
	}

	public void setHomeZip(String homeZip) {
		this.homeZip = homeZip;
	}

	public String getHomeCountry() {
		if (homeCountry == null) {
			homeCountry = "";
		}
		return homeCountry;
	}

	public void setHomeCountry(String homeCountry) {
		this.homeCountry = homeCountry;
	}

	public String getHomeCountryID() {
		if (homeCountryID == null) {
			homeCountryID = "0";
		}
		return homeCountryID;
	}

	public void setHomeCountryID(String _homeCountryID) {
		this.homeCountryID = _homeCountryID;
	}

	public String getCategory() {
		if (category == null) {
			category = "";
		}
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Returns 0 when never set, since an int field cannot be null.
	 */
	public int getRecID() {
		return recID;
	}

	public void setRecID(int recID) {
		this.recID = recID;
	}

	public String getNotes() {
		if (notes == null) {
			notes = "";
		}
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getWebPage() {
		if (webPage == null) {
			webPage = "";
		}
		return webPage;
	}

	public void setWebPage(String webPage) {
		this.webPage = webPage;
	}

	/**
	 * webID pairs with webPage and defaults to "0"; toString prints it right after the web page.
	 */
	public String getWebID() {
		if (webID == null) {
			webID = "0";
		}
		return webID;
	}

	public void setWebID(String _webID) {
		this.webID = _webID;
	}

	/**
	 * user2 to user4 have getters that default to "", but toString reads these fields directly, so
	 * it shows whatever is stored there.
	 */
	public String getUser2() {
		if (user2 == null) {
			user2 = "";
		}
		return user2;
	}

	public void setUser2(String user2) {
		this.user2 = user2;
	}

	public String getUser3() {
		if (user3 == null) {
			user3 = "";
		}
		return user3;
	}

	public void setUser3(String user3) {
		this.user3 = user3;
	}

	public String getUser4() {
		if (user4 == null) {
			user4 = "";
		}
		return user4;
	}

	public void setUser4(String user4) {
		this.user4 = user4;
	}

	public int getIERecID() {
		return iERecID;
	}

	public void setIERecID(int _iERecID) {
		this.iERecID = _iERecID;
	}

	/**
	 * The phone ID getters use the same "0" default as the email IDs. A slot's number, label and
	 * ID are each set by their own setter, so changing one leaves the other two as they were.
	 */
	public String getWorkPhone1ID() {
		if (workPhone1ID == null) {
			workPhone1ID = "0";
		}
		return workPhone1ID;
	}

	public void setWorkPhone1ID(String workPhone1ID) {
		this.workPhone1ID = workPhone1ID;
	}

	public String getWorkPhone2ID() {
		if (workPhone2ID == null) {
			workPhone2ID = "0";
		}
		return workPhone2ID;
	}

	public void setWorkPhone2ID(String workPhone2ID) {
		this.workPhone2ID = workPhone2ID;
	}

	public String getHomePhone1ID() {
		if (homePhone1ID == null) {
			homePhone1ID = "0";
		}
		return homePhone1ID;
	}

	public void setHomePhone1ID(String homePhone1ID) {
		this.homePhone1ID = homePhone1ID;
	}

	public String getHomePhone2ID() {
		if (homePhone2ID == null) {
			homePhone2ID = "0";
		}
		return homePhone2ID;
	}

	public void setHomePhone2ID(String homePhone2ID) {
		this.homePhone2ID = homePhone2ID;
	}

	public String getMobilePhone1ID() {
		if (mobilePhone1ID == null) {
			mobilePhone1ID = "0";
		}
		return mobilePhone1ID;
	}

	public void setMobilePhone1ID(String mobilePhone1ID) {
		this.mobilePhone1ID = mobilePhone1ID;
	}

	public String getPagerID() {
		if (pagerID == null) {
			pagerID = "0";
		}
		return pagerID;
	}

	public void setPagerID(String pagerID) {
		this.pagerID = pagerID;
	}

	public String getFaxID() {
		if (faxID == null) {
			faxID = "0";
		}
		return faxID;
	}

	public void setFaxID(String faxID) {
		this.faxID = faxID;
	}

	public String getOtherPhoneID() {
		if (otherPhoneID == null) {
			otherPhoneID = "0";
		}
		return otherPhoneID;
	}

	public void setOtherPhoneID(String otherPhoneID) {
		this.otherPhoneID = otherPhoneID;
	}

	/**
	 * Label getters default to "" like the number getters, not to "0" like the IDs.
	 */
	public String getWorkPhone1Label() {
		if (workPhone1Label == null) {
			workPhone1Label = "";
		}
		return workPhone1Label;
	}

	public void setWorkPhone1Label(String workPhone1Label) {
		this.workPhone1Label = workPhone1Label;
	}

	public String getWorkPhone2Label() {
		if (workPhone2Label == null) {
			workPhone2Label = "";
		}
		return workPhone2Label;
	}

	public void setWorkPhone2Label(String workPhone2Label) {
		this.workPhone2Label = workPhone2Label;
	}

	public String getHomePhone1Label() {
		if (homePhone1Label == null) {
			homePhone1Label = "";
		}
		return homePhone1Label;
	}

	public void setHomePhone1Label(String homePhone1Label) {
		this.homePhone1Label = homePhone1Label;
	}

	public String getHomePhone2Label() {
		if (homePhone2Label == null) {
			homePhone2Label = "";
		}
		return homePhone2Label;
	}

	public void setHomePhone2Label(String homePhone2Label) {
		this.homePhone2Label = homePhone2Label;
	}

	public String getMobileLabel() {
		if (mobileLabel == null) {
			mobileLabel = "";
		}
		return mobileLabel;
	}

	public void setMobileLabel(String mobileLabel) {
		this.mobileLabel = mobileLabel;
	}

	public String getPagerLabel() {
		if (pagerLabel == null) {
			pagerLabel = "";
		}
		return pagerLabel;
	}

	public void setPagerLabel(String pagerLabel) {
		this.pagerLabel = pagerLabel;
	}

	public String getFaxLabel() {
		if (faxLabel == null) {
			faxLabel = "";
		}
		return faxLabel;
	}

	public void setFaxLabel(String faxLabel) {
		this.faxLabel = faxLabel;
	}

	public String getOtherPhoneLabel() {
		if (otherPhoneLabel == null) {
			otherPhoneLabel = "";
		}
		return otherPhoneLabel;
	}

	public void setOtherPhoneLabel(String otherPhoneLabel) {
		this.otherPhoneLabel = otherPhoneLabel;
	}

	/**
	 * suffix is reachable only through this getter and its setter; toString does not print it.
	 */
	public String getSuffix() {
		if (suffix == null) {
			suffix = "";
		}
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

    /**
     * After this call, fullEmail is "" rather than null. A later addFullEmail still adds no "{##}"
     * in front of the first entry.
     */
    public String getFullEmail() {
        if(fullEmail == null) {
            fullEmail = "";
        }
        return fullEmail;
    }

    /**
     * Replaces the whole list. Later addFullEmail calls append to this value with "{##}" unless it
     * is null or empty.
     */
    public void setFullEmail(String fullEmail) {
        this.fullEmail = fullEmail;
    }

    /**
     * Appends an entry to a list joined by "{##}". On the first call, when the field is still
     * null or empty, no separator is added. Example: adding "a" and then "b" gives "a{##}b", also
     * when getFullEmail was called first.
     */
    public void addFullEmail(String _email) {
        if(fullEmail != null && fullEmail.length() > 0) {
            fullEmail += "{##}";
        } else {
            // Setting the field to "" here gives the concatenation below a non-null base, so the
            // first entry does not become "null" followed by the entry.
            fullEmail = "";
        }
        // The argument is appended as given; Java string concatenation turns a null argument into
        // the text "null".
        fullEmail += _email;
    }

    /**
     * Reading this turns null into "", as getFullEmail does.
     */
    public String getFullPhoneNumbers() {
        if(fullPhoneNumbers == null) {
            fullPhoneNumbers = "";
        }
        return fullPhoneNumbers;
    }

    public void setFullPhoneNumbers(String fullPhoneNumbers) {
        this.fullPhoneNumbers = fullPhoneNumbers;
    }

    /**
     * Same "{##}" joining as addFullEmail.
     */
    public void addFullPhoneNumber(String _phoneNumber) {
        if(fullPhoneNumbers != null && fullPhoneNumbers.length() > 0) {
            fullPhoneNumbers +=  "{##}";
        } else {
            fullPhoneNumbers = "";
        }
        fullPhoneNumbers += _phoneNumber;
    }

    /**
     * Reading this turns null into "".
     */
    public String getFullAddresses() {
        if(fullAddresses == null) {
            fullAddresses = "";
        }
        return fullAddresses;
    }

    /**
     * Replaces the whole address list; addFullAddress appends to whatever is stored here.
     */
    public void setFullAddresses(String fullAddresses) {
        this.fullAddresses = fullAddresses;
    }

    /**
     * Appends one address under the same "{##}" rule: adding "1 Main" to an unset list gives "1
     * Main", and then adding "2 Oak" gives "1 Main{##}2 Oak".
     */
    public void addFullAddress(String _address) {
        if(fullAddresses != null && fullAddresses.length() > 0) {
            fullAddresses += "{##}";
        } else {
            fullAddresses = "";
        }
        fullAddresses += _address;
    }

    /**
     * Reading this turns null into "".
     */
    public String getFullWebPages() {
        if(fullWebPages == null) {
            fullWebPages = "";
        }
        return fullWebPages;
    }

    public void setFullWebPages(String fullWebPages) {
        this.fullWebPages = fullWebPages;
    }

    /**
     * Same joining for web pages; the list lives in fullWebPages and is read back through
     * getFullWebPages.
     */
    public void addFullWebsite(String _website) {
        if(fullWebPages != null && fullWebPages.length() > 0) {
            fullWebPages +=  "{##}";
        } else {
            fullWebPages = "";
        }
        fullWebPages += _website;
    }

}
