package mvp.peekaboo.dev.Utils.retrofitCalls;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import mvp.peekaboo.dev.Utils.ApiServices;
import mvp.peekaboo.dev.model.UserSettings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings Calls class, define 2 API calls:
 *      1 - The Fetch Settings Detail call
 *      2 - The Update Settings Detail call
 *
 * Using callbacks to receive the confirmation or error of the calls
 *
 **/

public class SettingsCalls {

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
         * and a successful parsing of the data to the UserSettings POJO
         */
        void onSettingsDetailsResponse(@Nullable UserSettings response);

        /**
         * Callback is triggered when the call has failed
         * By bad http response or bad json parsing or no connection...
         */
        void onSettingsDetailsFailure();

        /**
         * @param response the response data
         *
         * Callback is triggered when the client receives a '200' http response
         * and a successful parsing of the data to the UserSettings POJO
         */
        void onUpdatedSettingsResponse(@Nullable UserSettings response);

        /**
         * Callback is triggered when the client receives a 'not 200' http response
         */
        void onUpdatedSettingsBadResponse();

        /**
         * @param t the throwable to get the failure informations
         *
         * Callback is triggered when the call has failed
         * By bad json parsing or no connection...
         */
        void onUpdatedSettingsFailure(Throwable t);
    }

    /**
     * The Fetch Settings Detail call gets all the Settings configuration of the user
     *
     * @param callback the callbacks instance that receives the response data
     * @param userId the userId in order to make the API call
     *
     */
    public static void fetchSettings(Callbacks callback, String userId) {

        // This reference is checked before each report below. Once it is cleared, the result of
        // this fetch is dropped.
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        // The fetch reports only two outcomes, while updateSettings below keeps a bad status apart
        // from a call failure.
        mApiService.getUserSettings(userId).enqueue(new Callback<UserSettings>() {

            // Success means exactly status 200. Any other code goes to onSettingsDetailsFailure.
            @Override
            public void onResponse(Call<UserSettings> call, Response<UserSettings> response) {
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Testing http response code and returning the UserSettings POJO through the callback
                    if (response.code() == 200) {
                        // The body may be null and is forwarded unchecked.
                        callback.onSettingsDetailsResponse(response.body());
                    }
                    // Returning that the call has failed in case
                    // of bad http response
                    else {
                        callback.onSettingsDetailsFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserSettings> call, Throwable t) {
                // The Throwable from network or conversion errors is discarded, so this failure
                // cannot be told apart from a non-200 status.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    callback.onSettingsDetailsFailure();
                }
            }
        });
    }

    /**
     * The Update Settings Detail call sends the Settings configuration to the servers
     *
     * @param callback the callbacks instance that receives the response data
     * @param userSettings the request body containing informations about the user settings configuration
     *
     */
    public static void updateSettings(Callbacks callback, UserSettings userSettings) {

        // Creating a weak reference to the callback
        final WeakReference<Callbacks> WeakCallback = new WeakReference<>(callback);

        // Calling the API Services updateUserSettings function
        // And make a call to the corresponding API Service
        mApiService.updateUserSettings(userSettings).enqueue(new Callback<UserSettings>() {

            // Here the three outcomes stay apart: status 200, any other status, and a call that
            // produced no response.
            @Override
            public void onResponse(Call<UserSettings> call, Response<UserSettings> response) {
                // When the weak reference has been cleared, none of the update callbacks runs.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    // Testing http response code and returning the UserSettings POJO through the callback
                    if(response.code() == 200) {
                        // The returned UserSettings may be null and is passed on unchecked.
                        callback.onUpdatedSettingsResponse(response.body());
                    }
                    // Returning that the call has failed in case
                    // of bad http response
                    else {
                        // Only the fact of a non-200 status reaches the caller, not the code or
                        // the error body.
                        callback.onUpdatedSettingsBadResponse();
                    }
                }
            }
            @Override
            public void onFailure(Call<UserSettings> call, Throwable t) {
                // Network and conversion errors keep their Throwable so the caller can inspect the
                // cause.
                Callbacks callback = WeakCallback.get();
                if (callback != null) {
                    callback.onUpdatedSettingsFailure(t);
                }
            }
        });
    }
}
