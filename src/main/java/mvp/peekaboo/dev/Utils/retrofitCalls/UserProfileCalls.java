package mvp.peekaboo.dev.Utils.retrofitCalls;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import mvp.peekaboo.dev.Utils.ApiServices;
import mvp.peekaboo.dev.model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * User Profile Calls class, define 1 API call:
 *      1 - The Fetch Profile Detail call
 *
 * Using callbacks to receive the confirmation or error of the calls
 *
 **/

public class UserProfileCalls {

    // Initialize a new instance of the API Services
    public static ApiServices mApiService = ApiServices.retrofit.create(ApiServices.class);

    /**
     * The callbacks definitions
     *
     */
    public interface Callbacks {

        /**
         * @param response the response data
         *
         * Callback is triggered when the client receives a '200' http response
         * and a successful parsing of the data to the UserProfile POJO
         */
        void onProfileDetailsResponse(@Nullable UserProfile response);

        /**
         * Callback is triggered when the call has failed
         * By bad http response or bad json parsing or no connection...
         */
        void onProfileDetailsFailure();
    }

    /**
     * The Fetch Profile Detail call gets all the Profile informations of the user
     *
     * @param callback the callbacks instance that receives the response data
     * @param userId the userId in order to make the API call
     *
     */
    public static void fetchProfile(Callbacks callback, String userId) {

        // Creating a weak reference to the callback
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        // Calling the API Services getUserProfile function
        // And make a call to the corresponding API Service
        mApiService.getUserProfile(userId).enqueue(new Callback<UserProfile>() {

            // There are two outcomes only: exactly status 200 gives onProfileDetailsResponse, and
            // everything else gives onProfileDetailsFailure.
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                // Delivery depends on the weak reference still holding the callback. If it has
                // been cleared, the fetched profile is dropped.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Testing http response code and returning the UserProfile POJO through the callback
                    if (response.code() == 200) {
                        // The profile may be null and is forwarded without a check.
                        callback.onProfileDetailsResponse(response.body());
                    }
                    // Returning that the call has failed in case
                    // of bad http response
                    else {
                        // The status code is not passed on, so a 404 and a 500 look the same to
                        // the caller.
                        callback.onProfileDetailsFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                // Network and conversion errors also lose their Throwable and reuse the same
                // failure method.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    callback.onProfileDetailsFailure();
                }
            }
        });
    }
}
