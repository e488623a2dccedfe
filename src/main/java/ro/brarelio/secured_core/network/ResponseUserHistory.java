/*
 * Response of the history call: an AppHistoryItem array plus the inherited error.
 */
package ro.brarelio.secured_core.network;

import com.google.gson.annotations.SerializedName;

import ro.brarelio.secured_core.models.AppHistoryItem;

public class ResponseUserHistory extends BaseResponse{
    @SerializedName("items")
    public AppHistoryItem[] items;
}
