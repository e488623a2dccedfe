/*
 * Common base for API responses; carries the error string from JSON.
 */
package ro.brarelio.secured_core.network;

import com.google.gson.annotations.SerializedName;

public abstract class BaseResponse {
    @SerializedName("error")
    public String error;
}
