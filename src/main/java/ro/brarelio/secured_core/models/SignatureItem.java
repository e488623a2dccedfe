/*
 * One signature entry as decoded by Gson: numeric id, name and package name.
 */
package ro.brarelio.secured_core.models;

import com.google.gson.annotations.SerializedName;

public class SignatureItem {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("package_name")
    public String package_name;
}
