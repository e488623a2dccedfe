/*
 * Response of the permissions call, mapping string keys to PermissionModel entries, plus the
 * inherited error field.
 */
package ro.brarelio.secured_core.network;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import ro.brarelio.secured_core.models.PermissionModel;

public class ResponsePermissions extends BaseResponse {
    @SerializedName("permissions")
    public HashMap<String, PermissionModel> permissions;
}
