/*
 * Paged signature list: total, offset and limit counters with the SignatureItem array; the
 * counters stay 0 when the JSON omits them.
 */
package ro.brarelio.secured_core.network;

import com.google.gson.annotations.SerializedName;

import ro.brarelio.secured_core.models.SignatureItem;

public class ResponseSigList extends BaseResponse{
    @SerializedName("total")
    public int total = 0;

    @SerializedName("offset")
    public int offset = 0;

    @SerializedName("limit")
    public int limit = 0;

    @SerializedName("items")
    public SignatureItem[] items;
}
