/*
 * Compare-call response with the "malware" string array returned by the server.
 */
package ro.brarelio.secured_core.network;

import com.google.gson.annotations.SerializedName;

public class ResponseComparePost extends BaseResponse{
    @SerializedName("malware")
    public String[] malware;
}
