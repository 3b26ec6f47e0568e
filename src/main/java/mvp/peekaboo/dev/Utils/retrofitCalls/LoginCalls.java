package mvp.peekaboo.dev.Utils.retrofitCalls;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import mvp.peekaboo.dev.Utils.ApiServices;
import mvp.peekaboo.dev.model.FacebookSignRequest;
import mvp.peekaboo.dev.model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login Calls class, define 1 API call:
 *      1 - Facebook Sign In call
 *
 * Using callbacks to receive the confirmation or error of the calls
 *
 **/

public class LoginCalls {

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
        void onFacebookDatasPostSuccess(@Nullable UserProfile response);

        /**
         * Callback is triggered when the call has failed
         * By bad http response or bad json parsing or no connection...
         */
        void onFacebookDatasPostFailure();
    }

    /**
     * The Facebook Sign In call posts the Facebook Account data to the server
     *
     * @param callback the callbacks instance that receives the response data
     * @param facebookSignRequest the request body containing the Facebook Account information
     *
     */
    public static void postFacebookData(Callbacks callback, FacebookSignRequest facebookSignRequest) {

        // Creating a weak reference to the callback
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        // Calling the postFacebookProfile API call from the Retrofit client
        mApiService.postFacebookProfile(facebookSignRequest).enqueue(new Callback<UserProfile>() {

            // Success means exactly status 200. A 201 or 204 from the server is still reported
            // through onFacebookDatasPostFailure.
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                // A cleared weak reference means the result is silently dropped, and neither
                // success nor failure is reported.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Testing http response code and returning the UserProfile POJO through the callback
                    if (response.code() == 200) {
                        // response.body() may be null, and the UserProfile is handed over
                        // unchanged for the caller to check.
                        callback.onFacebookDatasPostSuccess(response.body());
                    } else {
                        callback.onFacebookDatasPostFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                // Connection and conversion errors are reported with no detail, the same way as a
                // non-200 status.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    callback.onFacebookDatasPostFailure();
                }
            }
        });
    }
}
