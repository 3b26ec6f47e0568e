package mvp.peekaboo.dev.Utils.retrofitCalls;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import mvp.peekaboo.dev.Utils.ApiServices;
import mvp.peekaboo.dev.model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Profile Edition Calls class, define 1 API call:
 *      1 - The Update Profile Informations call
 *
 * Using callbacks to receive the confirmation or error of the calls
 *
 **/

public class ProfileEditionCalls {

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
        void onUpdatedProfileResponse(@Nullable UserProfile response);

        /**
         * Callback is triggered when the client receives a 'not 200' http response
         */
        void onUpdatedProfileBadResponse();

        /**
         * @param t the throwable to get the failure informations
         *
         * Callback is triggered when the call has failed
         * By bad json parsing or no connection...
         */
        void onUpdatedProfileFailure(Throwable t);
    }

    /**
     * The Update Profile informations call sends the edited User Profile informations
     * to the servers
     *
     * @param callback the callbacks instance that receives the response datas
     * @param userProfile the request body containing all the User Profile informations
     *
     */
    public static void updateProfile(Callbacks callback, UserProfile userProfile) {

        // Creating a weak reference to the callback
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        // Calling the updateUserProfile API call from the Retrofit client
        mApiService.updateUserProfile(userProfile).enqueue(new Callback<UserProfile>() {
            // This call keeps three outcomes apart: status 200, any other status, and a call that
            // never produced a response.
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                // If the weak reference has been cleared, none of the three callback methods is
                // called.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Testing http response code and returning the UserProfile POJO through the callback
                    if(response.code() == 200) {
                        // The parsed body may be null, and it is forwarded without a check.
                        callback.onUpdatedProfileResponse(response.body());
                    }
                    // Returning that the call has failed in case
                    // of bad http response
                    else {
                        // Any status other than 200, including other 2xx codes, lands here without
                        // the response or its code.
                        callback.onUpdatedProfileBadResponse();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                // Network and conversion errors keep their Throwable so the caller can inspect the
                // cause.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    callback.onUpdatedProfileFailure(t);
                }
            }
        });
    }
}
