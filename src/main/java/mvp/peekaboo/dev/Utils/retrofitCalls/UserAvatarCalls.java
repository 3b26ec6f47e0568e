package mvp.peekaboo.dev.Utils.retrofitCalls;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import mvp.peekaboo.dev.Utils.ApiServices;
import mvp.peekaboo.dev.model.AvatarURLRequest;
import mvp.peekaboo.dev.model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * User Avatar Calls class, define 1 API call:
 *      1 - User Avatar API call to update the avatar URL of the user
 *
 * Using callbacks to receive the confirmation or error of the calls
 *
 **/

public class UserAvatarCalls {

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
        void onAvatarURLSuccessfullyUpdated(@Nullable UserProfile response);

        /**
         * Callback is triggered when the client receives a 'not 200' http response
         * Also when the call has failed
         */
        void onAvatarURLUpdateFailed();
    }

    /**
     * The User Avatar API call sends the new avatar photo URL of the user to the servers
     *
     * @param callback the callbacks instance that receives the response data
     * @param avatarURLRequest the request body containing the new sent photo URL
     *
     */
    public static void updateAvatarUrl(Callbacks callback, AvatarURLRequest avatarURLRequest)
    {
        // Creating a weak reference to the callback
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        // Calling the updateUserAvatarURL API call from the Retrofit client
        mApiService.updateUserAvatarURL(avatarURLRequest).enqueue(new Callback<UserProfile>() {
            // Success requires exactly status 200. Other statuses and call failures share
            // onAvatarURLUpdateFailed, so the caller cannot tell them apart.
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                // After the callback object is garbage collected, the outcome is dropped without
                // any report.
                Callbacks callback = WeakCallback.get();
                if (callback != null){
                    // Testing http response code and returning the UserProfile POJO through the callback
                    if(response.code() == 200) {
                        // The UserProfile from the server is forwarded as is and may be null.
                        callback.onAvatarURLSuccessfullyUpdated(response.body());
                    }
                    else {
                        // Other 2xx codes such as 201 also end up here.
                        callback.onAvatarURLUpdateFailed();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                // The Throwable from a network or conversion error is not passed on.
                Callbacks callback = WeakCallback.get();
                if (callback != null){
                    callback.onAvatarURLUpdateFailed();
                }
            }
        });
    }
}
