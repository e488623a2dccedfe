/*
 * Response of the pages call: an array of AppPageModel items plus the inherited error.
 */
package ro.brarelio.secured_core.network;

import com.google.gson.annotations.SerializedName;

import ro.brarelio.secured_core.models.AppPageModel;

public class ResponsePagesList extends BaseResponse{
    @SerializedName("items")
    public AppPageModel[] items;
}
