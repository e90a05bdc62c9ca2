// Stand-in for the maker's error-code model: the JSON body of a refused request.
package com.mindbodyonline.domain.apiModels;

public class ErrorCodeResponse {

    public int ErrorCode;
}
