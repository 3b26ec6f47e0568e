package mvp.peekaboo.dev.Utils.retrofitCalls;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import mvp.peekaboo.dev.Utils.ApiServices;
import mvp.peekaboo.dev.model.UpdateLocationResponse;
import mvp.peekaboo.dev.model.UserPosition;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Location Calls class, define 1 API call:
 *      1 - The Update Location call
 *
 * Using callbacks to receive the confirmation or error of the calls
 *
 **/

public class LocationCalls {

    // Initialize a new instance of the API Services
    public static ApiServices mApiService = ApiServices.retrofit.create(ApiServices.class);

    /**
     * The callbacks definitions
     *
     */
    public interface Callbacks {

        /**
         * @param updateLocationResponse the response data
         *
         * Callback is triggered when the client receives a '200' http response
         * and a successful parsing of the data to the UpdateLocationResponse POJO
         */
        void onLocationUpdatedResponse(@Nullable UpdateLocationResponse updateLocationResponse);

        /**
         * Callback is triggered when the call has failed
         * By bad http response or bad json parsing or no connection...
         */
        void onLocationUpdatedFailure();
    }

    /**
     * The Update Location call is used to update user location
     *
     * @param callback the callbacks instance that receives the response data
     * @param userPosition the userPosition body to update the user new location
     *
     */
    public static void updateUserLocation(Callbacks callback, UserPosition userPosition) {

        // Creating a weak reference to the callback
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        // Calling the updateLocation API call from the Retrofit client
        mApiService.updateLocation(userPosition).enqueue(new Callback<UpdateLocationResponse>() {

            // Only status 200 counts as success. Every other code, including other 2xx codes, goes
            // to onLocationUpdatedFailure.
            @Override
            public void onResponse(Call<UpdateLocationResponse> call, Response<UpdateLocationResponse> response) {
                // Once the callback object has been garbage collected, the result is dropped and
                // no callback method runs.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Testing http response code and returning the UpdateLocationResponse POJO through the callback
                    if(response.code() == 200) {
                        // The body is forwarded as is and may be null, hence the @Nullable
                        // parameter.
                        callback.onLocationUpdatedResponse(response.body());
                    }
                    else {
                        callback.onLocationUpdatedFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<UpdateLocationResponse> call, Throwable t) {
                // Network errors and unconvertible bodies end here. The Throwable is discarded, so
                // this failure looks the same as a non-200 response.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    callback.onLocationUpdatedFailure();
                }
            }
        });
    }
}
