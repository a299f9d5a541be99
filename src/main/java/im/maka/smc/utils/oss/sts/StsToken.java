/*
 * Gson-mapped token object, held by StsData under "token". It groups a request id with the nested
 * AssumedRoleUser and CredentialsModel objects, each mapped from its capitalized JSON key.
 */
package im.maka.smc.utils.oss.sts;

import com.google.gson.annotations.SerializedName;

public class StsToken {
	@SerializedName("RequestId")
    private String mRequestId;
	@SerializedName("AssumedRoleUser")
    private AssumedRoleUser mAssumedRoleUser;
	/**
	 * Stays null when the JSON has no "Credentials" key, so callers must check getCredentials for
	 * null before reading keys from it.
	 */
	@SerializedName("Credentials")
    private CredentialsModel mCredentials;

    public StsToken() {
    }

    public String getRequestId() {
        return this.mRequestId;
    }

    public void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    public AssumedRoleUser getAssumedRoleUser() {
        return this.mAssumedRoleUser;
    }

    public void setAssumedRoleUser(AssumedRoleUser assumedRoleUser) {
        this.mAssumedRoleUser = assumedRoleUser;
    }

    public CredentialsModel getCredentials() {
        return this.mCredentials;
    }

    public void setCredentials(CredentialsModel credentials) {
        this.mCredentials = credentials;
    }
}
