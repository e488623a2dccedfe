/*
 * Holds one page with a numeric id, a title and content, filled by Gson from the matching JSON
 * keys.
 */
package ro.brarelio.secured_core.models;

import com.google.gson.annotations.SerializedName;

/**
 * One element of ResponsePagesList.items.
 */
public class AppPageModel {
    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("content")
    public String content;
}
