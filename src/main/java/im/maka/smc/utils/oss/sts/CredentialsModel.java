/*
 * Gson-mapped holder for the "Credentials" object nested in StsToken. Each field is filled from
 * the capitalized JSON key named in its annotation, and the getters return those strings as
 * parsed, with no conversion or checking.
 */
package im.maka.smc.utils.oss.sts;

import com.google.gson.annotations.SerializedName;

public class CredentialsModel {
	@SerializedName("AccessKeySecret")
    private String mAccessKeySecret;
	@SerializedName("AccessKeyId")
    private String mAccessKeyId;
	/**
	 * Expiration stays a raw string: nothing here parses or compares it, so callers must read the
	 * time format themselves.
	 */
	@SerializedName("Expiration")
    private String mExpiration;
	@SerializedName("SecurityToken")
    private String mSecurityToken;

    public CredentialsModel() {
    }

    public String getAccessKeySecret() {
        return this.mAccessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.mAccessKeySecret = accessKeySecret;
    }

    public String getAccessKeyId() {
        return this.mAccessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.mAccessKeyId = accessKeyId;
    }

    public String getExpiration() {
        return this.mExpiration;
    }

    public void setExpiration(String expiration) {
        this.mExpiration = expiration;
    }

    public String getSecurityToken() {
        return this.mSecurityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.mSecurityToken = securityToken;
    }

}
