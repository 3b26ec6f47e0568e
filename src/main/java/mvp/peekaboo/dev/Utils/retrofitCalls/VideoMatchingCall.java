package mvp.peekaboo.dev.Utils.retrofitCalls;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import mvp.peekaboo.dev.Utils.ApiServices;
import mvp.peekaboo.dev.model.VideoMatchDetails;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Video Matching Calls class, define 1 API call:
 *      1 - Video matching call that fetches the details of a match
 *
 * Using callbacks to receive the confirmation or error of the calls
 *
 **/

public class VideoMatchingCall {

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
         * and a successful parsing of the data to the VideoMatchDetails POJO
         */
        void onDetailsResponse(@Nullable VideoMatchDetails response);

        /**
         * Callback is triggered when the call has failed
         * By bad http response or bad json parsing or no connection...
         */
        void onDetailsFailure();
    }

    /**
     * The Video Matching Call fetches the informations of a match found by the server
     *
     * @param callback the callbacks instance that receives the response data
     * @param callID the id of the call whose details are fetched
     */
    public static void getVideoCallDetails(Callbacks callback, String callID) {

        // This reference is checked before each report below. Once it is cleared, the match
        // details are dropped with no callback.
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        mApiService.getCallDetails(callID).enqueue(new Callback<VideoMatchDetails>() {

            // Exactly status 200 counts as success, and other 2xx codes are treated as failures
            // too.
            @Override
            public void onResponse(Call<VideoMatchDetails> call, Response<VideoMatchDetails> response) {
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Testing http response code and returning the VideoMatchDetails POJO through the callback
                    if(response.code() == 200) {
                        // The match details may be null and are forwarded unchecked.
                        callback.onDetailsResponse(response.body());
                    }
                    // Returning that the call has failed in case
                    // of bad http response
                    else {
                        // Neither the status code nor the error body reaches the caller.
                        callback.onDetailsFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<VideoMatchDetails> call, Throwable t) {
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Connection and conversion errors reuse onDetailsFailure and drop the
                    // Throwable, so they look like a bad status.
                    callback.onDetailsFailure();
                }
            }
        });
    }
}
