/*
 * Declares the server's HTTP endpoints for Retrofit and holds the Retrofit instance they are built
 * from. A caller makes a client with retrofit.create(ApiServices.class), and each method then
 * returns a Call that sends nothing until it is executed or enqueued. Gson converts request bodies
 * and replies to and from JSON, and each relative path resolves against AppEnvironment.SERVER_URL.
 */
package mvp.peekaboo.dev.Utils;

import mvp.peekaboo.dev.controller.AppEnvironment;
import mvp.peekaboo.dev.model.AvatarURLRequest;
import mvp.peekaboo.dev.model.FacebookSignRequest;
import mvp.peekaboo.dev.model.UpdateLocationResponse;
import mvp.peekaboo.dev.model.UserPosition;
import mvp.peekaboo.dev.model.UserProfile;
import mvp.peekaboo.dev.model.UserSettings;
import mvp.peekaboo.dev.model.VideoMatchDetails;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The server's API, used by every *Calls class.
 */
public interface ApiServices {

    /**
     * A field in an interface is static and final, so this builder runs once and every caller
     * shares the instance. Retrofit rejects a base URL whose path does not end in a slash.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(AppEnvironment.SERVER_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    @POST("users/location")
    Call<UpdateLocationResponse> updateLocation(@Body UserPosition userPosition);

    @POST("users/facebook")
    Call<UserProfile> postFacebookProfile(@Body FacebookSignRequest facebookSignRequest);

    @PUT("users/profile")
    Call<UserProfile> updateUserProfile(@Body UserProfile userProfile);

    /**
     * The argument is URL-encoded into the {id} segment, so "abc" requests users/abc/settings.
     */
    @GET("users/{id}/settings")
    Call<UserSettings> getUserSettings(@Path("id") String userId);

    @PUT("users/settings")
    Call<UserSettings> updateUserSettings(@Body UserSettings userSettings);

    @PUT("users/avatar")
    Call<UserProfile> updateUserAvatarURL(@Body AvatarURLRequest avatarURLRequest);

    @GET("users/{id}")
    Call<UserProfile> getUserProfile(@Path("id") String userId);

    @GET("calls/{id}")
    Call<VideoMatchDetails> getCallDetails(@Path("id") String callId);
}
