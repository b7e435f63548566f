/*
 * Declares the delivery API calls the app makes as a Retrofit interface, which
 * ServiceLocator.createApi turns into an implementation against its base URL. Every method returns
 * an unconverted ResponseBody, and the upload takes a RequestBody, so Retrofit's built-in
 * converters are enough and no JSON converter is installed. The paths are relative and resolve
 * beneath the base URL, which must end in "/".
 */
package api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** The delivery API's endpoints that the app calls (Retrofit). */
public interface ApiService {
    /**
     * Sent as a URL-encoded form body, with the boolean fields as "true" or "false". The
     * Authorization value goes out exactly as the caller passes it.
     */
    @FormUrlEncoded
    @POST("devices/register")
    Call<ResponseBody> registerDevice(@Header("Authorization") String authorization,
                                      @Field("platform") String platform,
                                      @Field("device_model") String deviceModel,
                                      @Field("app_version") String appVersion,
                                      @Field("fcm_token") String fcmToken,
                                      @Field("push_token") String pushToken,
                                      @Field("device_token") String deviceToken,
                                      @Field("token") String token,
                                      @Field("app_platform") String appPlatform,
                                      @Field("device_name") String deviceName,
                                      @Field("version_name") String versionName,
                                      @Field("sandbox") boolean sandbox,
                                      @Field("push_enabled") boolean pushEnabled,
                                      @Field("active") boolean active);

    /**
     * The same form as registerDevice but without the Authorization header, for calls made with no
     * credential.
     */
    @FormUrlEncoded
    @POST("devices/register-guest")
    Call<ResponseBody> registerGuestDevice(@Field("platform") String platform,
                                           @Field("device_model") String deviceModel,
                                           @Field("app_version") String appVersion,
                                           @Field("fcm_token") String fcmToken,
                                           @Field("push_token") String pushToken,
                                           @Field("device_token") String deviceToken,
                                           @Field("token") String token,
                                           @Field("app_platform") String appPlatform,
                                           @Field("device_name") String deviceName,
                                           @Field("version_name") String versionName,
                                           @Field("sandbox") boolean sandbox,
                                           @Field("push_enabled") boolean pushEnabled,
                                           @Field("active") boolean active);

    /**
     * Not form-encoded: the caller sets Content-Type itself and supplies the raw body. item_id is
     * URL-encoded into the path, so an id such as "a/b" becomes the single segment "a%2Fb".
     */
    @POST("items/{item_id}/image")
    Call<ResponseBody> uploadItemImage(@Header("Content-Type") String contentType,
                                       @Header("Authorization") String authorization,
                                       @Path("item_id") String itemId,
                                       @Body RequestBody body);
}
