/*
 * Holds one permission's name, description and level as strings, filled by Gson from the matching
 * JSON keys.
 */
package ro.brarelio.secured_core.models;

import com.google.gson.annotations.SerializedName;

/**
 * One value of ResponsePermissions.permissions.
 */
public class PermissionModel {
    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("level")
    public String level;
}
