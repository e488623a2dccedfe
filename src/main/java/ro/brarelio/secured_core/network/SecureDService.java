/*
 * Retrofit interface describing the backend calls; paths are relative to the base URL set in
 * SecureDAPI, and each method returns a Call that must be executed or enqueued to send the
 * request.
 */
package ro.brarelio.secured_core.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ro.brarelio.secured_core.models.ReportingAppCompare;
import ro.brarelio.secured_core.models.ReportingAppPermissions;

public interface SecureDService {

    /**
     * Sends msisdn and key as form-encoded fields with a fixed User-Agent header; no Authorization
     * header is attached.
     */
    @FormUrlEncoded
    @Headers("User-Agent: SecureD Android App")
    @POST("user/password")
    Call<ResponseUserLogin>
        userPassword(@Field("msisdn") String msisdn, @Field("key") String time);

    @POST("user/login")
    Call<ResponseUserLogin>
        userLogin(@Header("Authorization") String auth);

    @GET("user/history")
    Call<ResponseUserHistory>
        userHistory(@Query("page") int page, @Query("pageSize") int pageSize, @Header("Authorization") String auth);

    @POST("applications/compare")
    Call<ResponseComparePost>
        compare(@Body ReportingAppCompare compare, @Header("Authorization") String auth);

    /**
     * The only call here that takes no arguments.
     */
    @GET("pages")
    Call<ResponsePagesList>
        pages();

   @POST("permissions")
    Call<ResponsePermissions>
        permissions(@Body ReportingAppPermissions perms, @Header("Authorization") String auth);
}
