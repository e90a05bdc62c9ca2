// Stand-in for the maker's domain model: the signed-in member's account.
package com.mindbodyonline.domain;

public class User {

    private int id;
    private String username;
    private String password;
    private String firstname;
    private String lastname;
    private String address;
    private String city;
    private String state;
    private String country;
    private String gender;
    private String mobilePhone;
    private String profileImageUrl;
    private String zip;
    private boolean verified;
    private boolean marketingOptIn;
    private boolean exchangeUser;
    private String birthDate;

    public User() {
    }

    public User(int id, String username, String password, String firstname, String lastname, String address,
                String city, String state, String country, String gender, String mobilePhone,
                String profileImageUrl, String zip, boolean verified, boolean marketingOptIn, String birthDate) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.address = address;
        this.city = city;
        this.state = state;
        this.country = country;
        this.gender = gender;
        this.mobilePhone = mobilePhone;
        this.profileImageUrl = profileImageUrl;
        this.zip = zip;
        this.verified = verified;
        this.marketingOptIn = marketingOptIn;
        this.birthDate = birthDate;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getZip() {
        return zip;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isMarketingOptIn() {
        return marketingOptIn;
    }

    public boolean isExchangeUser() {
        return exchangeUser;
    }

    // The birth date ("yyyy-MM-dd") for the account form
    public String getBirthDate() {
        return birthDate;
    }
}
