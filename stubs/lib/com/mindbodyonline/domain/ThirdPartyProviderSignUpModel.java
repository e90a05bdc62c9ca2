// Stand-in for the maker's domain model: a link between the member and a sign-in provider such as Facebook.
package com.mindbodyonline.domain;

public class ThirdPartyProviderSignUpModel {

    public enum TypeEnum { FACEBOOK }

    private final TypeEnum type;
    private final String token;

    public ThirdPartyProviderSignUpModel(TypeEnum type, String token) {
        this.type = type;
        this.token = token;
    }

    // Whether the link was stored (the answer to a link request)
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
