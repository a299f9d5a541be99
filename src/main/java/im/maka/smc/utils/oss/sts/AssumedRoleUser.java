/*
 * Gson-mapped holder for the "AssumedRoleUser" object nested in StsToken. It has a no-argument
 * constructor and plain accessors for the role id and Arn strings.
 */
package im.maka.smc.utils.oss.sts;

import com.google.gson.annotations.SerializedName;

public class AssumedRoleUser {
    @SerializedName("AssumedRoleId")
    private String mAssumedRoleId;
    @SerializedName("Arn")
    private String mArn;

    public AssumedRoleUser() {
    }

    public String getAssumedRoleId() {
        return this.mAssumedRoleId;
    }

    public void setAssumedRoleId(String assumedRoleId) {
        this.mAssumedRoleId = assumedRoleId;
    }

    public String getArn() {
        return this.mArn;
    }

    public void setArn(String arn) {
        this.mArn = arn;
    }
}
