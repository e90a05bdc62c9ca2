/*
 * Carries the member's client record (name, contact, address, emergency contact, birth date, home
 * location, liability release and account balance) and passes it between Android components as a
 * Parcelable. Every field has a plain getter and setter; email and photoURL get their setters at
 * the end. The parcel holds the whole record as one Gson JSON string, which also carries the
 * nested home Location.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

/**
 * The member's client record at the studio.
 */
public class Client implements Parcelable {

    /**
     * The id is a String here, unlike the Integer ids of Location and ClassData, so compare it
     * with equals and not as a number.
     */
    private String id;
    private String email;
    private String photoURL;
    /**
     * Kept as a String, not a Boolean, so the text given is stored unchanged and callers decide
     * how to read it.
     */
    private String emailOptIn;
    private String firstName;
    private String middleName;
    private String lastName;
    private String gender;
    private String addressLine1;
    private String country;
    private String city;
    private String state;
    private String postalCode;
    private String mobilePhone;
    private String homePhone;
    private String workPhone;
    private String referredBy;
    /**
     * The emergency contact is three flat fields, each set and read on its own, so they can
     * disagree, for example a name with no phone.
     */
    private String emergencyContactInfoName;
    private String emergencyContactInfoRelationship;
    private String emergencyContactInfoPhone;
    /**
     * Reference fields that may be null; the getters and setters pass the same Date and Location
     * objects through without copying, so changing a returned Date changes this client's birth
     * date.
     */
    private Date birthDate;
    private Location homeLocation;
    /**
     * Boxed Boolean and Double: null means no value was given, distinct from false or 0.0, and
     * unboxing a null throws NullPointerException.
     */
    private Boolean liabilityRelease;
    private Double accountBalance;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public String getEmailOptIn() {
        return emailOptIn;
    }

    public void setEmailOptIn(String emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public String getEmergencyContactInfoName() {
        return emergencyContactInfoName;
    }

    public void setEmergencyContactInfoName(String emergencyContactInfoName) {
        this.emergencyContactInfoName = emergencyContactInfoName;
    }

    public String getEmergencyContactInfoRelationship() {
        return emergencyContactInfoRelationship;
    }

    public void setEmergencyContactInfoRelationship(String emergencyContactInfoRelationship) {
        this.emergencyContactInfoRelationship = emergencyContactInfoRelationship;
    }

    public String getEmergencyContactInfoPhone() {
        return emergencyContactInfoPhone;
    }

    public void setEmergencyContactInfoPhone(String emergencyContactInfoPhone) {
        this.emergencyContactInfoPhone = emergencyContactInfoPhone;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public Boolean getLiabilityRelease() {
        return liabilityRelease;
    }

    public void setLiabilityRelease(Boolean liabilityRelease) {
        this.liabilityRelease = liabilityRelease;
    }

    public Double getAccountBalance() {
        return accountBalance;
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            // Rebuilds the client from the one JSON string writeToParcel wrote; Gson fills fields
            // by reflection, so adding or renaming a field needs no change to either parcel
            // method.
            return new Gson().fromJson(in.readString(), Client.class);
        }

        @Override
        public Client[] newArray(int size) {
            // An array of nulls of the requested size, as Parcelable.Creator requires.
            return new Client[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel holds only a string, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly one string, which is what createFromParcel reads back; flags are ignored.
        dest.writeString(new Gson().toJson(this));
    }

    // The balance read from GetClientAccountBalances
    public void setAccountBalance(Double accountBalance) {
        this.accountBalance = accountBalance;
    }

    // Filled from the SOAP client record
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stored as given, with no check that the text is a usable address.
     */
    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }
}
