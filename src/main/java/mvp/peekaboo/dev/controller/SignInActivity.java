/*
 * Runs the sign-in screen: an auto-advancing walkthrough pager plus two entry points, one opening
 * the phone-number sign-in screen and one running a Facebook login. The Facebook path is a chain
 * of asynchronous callbacks: the login result triggers a Graph "me" request, whose fields are
 * cached in the public fields and posted to the server through LoginCalls. The server's answer
 * comes back through onFacebookDatasPostSuccess or onFacebookDatasPostFailure. On success a second
 * Graph request fetches the avatar URL, then storeUserDataOnPhone merges the cached names into the
 * returned profile, saves it and opens the edit-profile screen.
 */
package mvp.peekaboo.dev.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Timer;
import java.util.TimerTask;

import mvp.peekaboo.dev.R;
import mvp.peekaboo.dev.Utils.Utils;
import mvp.peekaboo.dev.Utils.retrofitCalls.LoginCalls;
import mvp.peekaboo.dev.adapters.SlideAdapterWalkthrough;
import mvp.peekaboo.dev.model.FacebookSignRequest;
import mvp.peekaboo.dev.model.UserProfile;
import mvp.peekaboo.dev.model.UserProfileManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity
        extends AppCompatActivity
        implements View.OnClickListener, LoginCalls.Callbacks{
    public static final String TAG = "SignInActivity";
    /**
     * Pixel size asked for when fetching the Facebook profile picture; both values go into the
     * Graph picture path as the width and height query parameters.
     */
    public static final Integer widthFacebookPicture = 300;
    public static final Integer heightFacebookPicture = 300;
    private SlideAdapterWalkthrough mSliderAdapter;
    private ViewPager mViewPage;
    private LoginButton mFacebookLoginButton;
    private Button mPhoneLoginButton;
    private LinearLayout mLoadingLayout;
    public String facebookToken = "";
    /**
     * Filled by the Graph "me" callback and read later by sendUserFacebookProfileToServer and
     * storeUserDataOnPhone; they live as fields because those steps run in separate asynchronous
     * callbacks.
     */
    public String userIdOnFacebook = "";
    public String userNameOnFacebook = "";
    public String userFirstnameOnFacebook = "";
    public String userLastnameOnFacebook = "";
    /**
     * Set by the first back press and reset by a delayed runnable 2000 ms later; a second press
     * inside that window leaves the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * True while a Facebook sign-in chain is in progress; set in LoginWithFacebook and cleared in
     * the cancel, error, failure and storing paths, and while set onBackPressed ignores the back
     * button.
     */
    private boolean signInProcessIsRunning = false;
    // Slides the walkthrough; cancelled when the screen is destroyed.
    private Timer timer;
    /**
     * Carries the login activity result from onActivityResult into the callback registered on the
     * LoginButton in LoginWithFacebook.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        setUpWidgets();
        autoSlide();
        // Clears any Facebook session left from an earlier run, so the Facebook login starts from
        // a logged-out state.
        LoginManager.getInstance().logOut();
    }

    private void autoSlide()
    {
        timer = new Timer();

        // First slide change after 4000 ms, then one every 5000 ms; the task runs on the timer's
        // background thread, which is why it hops to the UI thread itself.
        timer.scheduleAtFixedRate(new WalkthroughTimerTask(),4000, 5000);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread; otherwise the task would keep posting page changes after the
        // activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Used to animate the view pager in view
     */
    public class WalkthroughTimerTask extends TimerTask
    {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Advances one page at a time and wraps: 0 becomes 1, 1 becomes 2, 2 becomes
                    // 3, and from 3 or any other index the default branch returns to page 0.
                    switch(mViewPage.getCurrentItem())
                    {
                        case 0:
                            mViewPage.setCurrentItem(1);
                            break;
                        case 1:
                            mViewPage.setCurrentItem(2);
                            break;
                        case 2:
                            mViewPage.setCurrentItem(3);
                            break;
                        default:
                            mViewPage.setCurrentItem(0);
                            break;
                    }
                }
            });
        }
    }

    private void setUpWidgets()
    {
        //Viewpager
        mViewPage = findViewById(R.id.walkthrough_view_pager);
        mSliderAdapter = new SlideAdapterWalkthrough(this);
        mViewPage.setAdapter(mSliderAdapter);
        //Logo / Buttons
        mLoadingLayout = findViewById(R.id.layout_loading);
        mFacebookLoginButton = findViewById(R.id.sign_with_facebook_button);
        mPhoneLoginButton = findViewById(R.id.sign_with_phone_number_button);
        // The loading overlay starts hidden; showLoadingAnimation and stopLoadingAnimation toggle
        // it opposite to the login buttons.
        mLoadingLayout.setVisibility(View.GONE);
        mFacebookLoginButton.setOnClickListener(this);
        mPhoneLoginButton.setOnClickListener(this);
    }

    /**
     * Uses GONE, so the buttons are hidden and take no layout space while the loading overlay is
     * shown.
     */
    private void disableLoginButtons()
    {
        mFacebookLoginButton.setVisibility(View.GONE);
        mPhoneLoginButton.setVisibility(View.GONE);
    }

    private void enableLoginButtons()
    {
        mFacebookLoginButton.setVisibility(View.VISIBLE);
        mPhoneLoginButton.setVisibility(View.VISIBLE);
    }

    private void showLoadingAnimation()
    {
        disableLoginButtons();
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation()
    {
        enableLoginButtons();
        mLoadingLayout.setVisibility(View.GONE);
    }


    /**
     * Runs when the Facebook button is clicked: it shows the loader, sets the running flag and
     * registers the login callback on the LoginButton. onSuccess chains a Graph "me" request whose
     * JSON feeds sendUserFacebookProfileToServer, while onCancel and onError clear the flag and
     * bring the buttons back.
     */
    public void LoginWithFacebook()
    {
        showLoadingAnimation();
        signInProcessIsRunning = true;
        // Email is needed because sendUserFacebookProfileToServer reads the "email" field; without
        // it getString throws and the flow stops in its JSONException branch.
        mFacebookLoginButton.setReadPermissions("email");
            // Callback registration
            mFacebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.i(TAG, "onSuccess: Facebook login succeed. Wait... : " );

                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                                            @Override
                                                            public void onCompleted(JSONObject userDataFacebook,
                                                                                    GraphResponse response) {
                                                                Log.i(TAG, "JSON from Fb Graph : " + userDataFacebook);
                                                                if (userDataFacebook != null) {
                                                                    try {
                                                                        // getString throws JSONException when a key is
                                                                        // absent, so a profile lacking, for example,
                                                                        // last_name ends in the catch below and nothing is
                                                                        // sent to the server.
                                                                        userIdOnFacebook = userDataFacebook
                                                                                .getString("id");
                                                                        userNameOnFacebook = userDataFacebook
                                                                                .getString("name");
                                                                        userLastnameOnFacebook = userDataFacebook
                                                                                .getString("last_name");
                                                                        userFirstnameOnFacebook = userDataFacebook
                                                                                .getString("first_name");

                                                                        sendUserFacebookProfileToServer(userDataFacebook);
                                                                    } catch (JSONException e) {
                                                                        Log.w(TAG, "Failed to get user-id from Facebook");
                                                                        signInProcessIsRunning = false;
                                                                    }
                                                                }
                                                            }
                                                        });
                            Bundle parameters = new Bundle();
                            // Comma-separated field list for the "me" request; the keys read above
                            // and in sendUserFacebookProfileToServer must all appear here.
                            parameters.putString("fields", "id,email,first_name,last_name,name,picture");
                            request.setParameters(parameters);
                            // Returns at once; onCompleted above runs later, when the Graph
                            // response arrives.
                            request.executeAsync();
                }


                @Override
                public void onCancel() {
                    Log.i(TAG, "Facebook login cancelled : ");
                    signInProcessIsRunning = false;
                    stopLoadingAnimation();
                }

                @Override
                public void onError(FacebookException exception) {
                    signInProcessIsRunning = false;
                    stopLoadingAnimation();
                    Log.e(TAG, "onError: " + exception.getMessage());
                    Log.e(TAG, "une erreur s'est produite lors de la connexion facebook");
                    exception.printStackTrace();
                }
            });
    }

    public void goToEditProfile()
    {
        Intent editProfileIntent = new Intent(SignInActivity.this,EditProfileActivity.class);
        // CLEAR_TOP together with finish() removes this screen, so going back from the
        // edit-profile screen does not return to sign-in; the extra marks this as the first login.
        editProfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        editProfileIntent.putExtra(EditProfileActivity.Companion.getIS_FIRST_LOGIN_EXTRA_KEY(),true);
        startActivity(editProfileIntent);
        finish();
    }

    public void goToLoginWithPhoneNumber()
    {
        Intent phoneNumberSignInActivityIntent = new Intent(SignInActivity.this, PhoneNumberSignInActivity.class);
        // Unlike goToEditProfile, this keeps the sign-in screen on the back stack.
        startActivity(phoneNumberSignInActivityIntent);
    }


    /**
     * Logged in means a current access token exists and has not expired; the profile is only
     * logged and does not affect the result.
     */
    public Boolean isUserLoggedWithFacebook()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = (accessToken != null) && !accessToken.isExpired();
        Profile profile = Profile.getCurrentProfile();
        Log.w(TAG, "User profil with facebook : " + profile);

        return isLoggedIn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Must be forwarded so the Facebook SDK can hand the login result to the callback
        // registered in LoginWithFacebook; otherwise onSuccess, onCancel and onError are not
        // reached.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // During sign-in every back press is swallowed. Otherwise the first press only shows a
        // toast and arms the flag, and a second press within 2000 ms leaves: presses at 0 s and
        // 1.5 s exit, while presses at 0 s and 2.5 s just show the toast twice.
        if(!signInProcessIsRunning) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.please_press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Logs the Facebook session state each time the screen resumes; it does not change the
        // flow.
        Log.i(TAG, "Is user logged on facebook ? : " + isUserLoggedWithFacebook());
    }

    @Override
    public void onClick(View view) {
        // Dispatches by comparing the clicked view's id with the ids of the two buttons found in
        // setUpWidgets.
        if(view.getId() == mPhoneLoginButton.getId()){
            goToLoginWithPhoneNumber();
        }else if(view.getId() == mFacebookLoginButton.getId()){
            LoginWithFacebook();
        }
    }



    /**
     * Builds the server request from the cached Facebook id plus the email and names in the Graph
     * JSON, then posts it through LoginCalls with this activity as the callback receiver. A null
     * object or a missing field stops the flow here, clearing the flag and restoring the buttons;
     * otherwise it continues in onFacebookDatasPostSuccess or onFacebookDatasPostFailure.
     */
    public void sendUserFacebookProfileToServer(JSONObject jsonObject)
    {
        showLoadingAnimation();
        if(jsonObject != null) {
            Log.i(TAG, "sendUserFacebookProfileToServer: Sending data to server");
            try {
                //Create the body of the request
                FacebookSignRequest facebookSignRequest = new FacebookSignRequest();
                facebookSignRequest.setFacebookId(userIdOnFacebook);
                facebookSignRequest.setEmail(jsonObject.getString("email"));
                facebookSignRequest.setLastName(jsonObject.getString("last_name"));
                facebookSignRequest.setFirstname(jsonObject.getString("first_name"));

                LoginCalls.postFacebookData(SignInActivity.this,facebookSignRequest);

            } catch (JSONException e) {
                signInProcessIsRunning = false;
                stopLoadingAnimation();
                Log.e(TAG, "sendUserFacebookProfileToServer: "+e.getMessage());
                e.printStackTrace();

            }catch (Exception e){
                signInProcessIsRunning = false;
                stopLoadingAnimation();

                Log.e(TAG, "Exception on signing with facebook");
                Log.e(TAG, "sendUserFacebookProfileToServer: "+e.getMessage());
                e.printStackTrace();
            }
        }else{
            signInProcessIsRunning = false;
            stopLoadingAnimation();
        }

    }

    /**
     * Last step of a successful sign-in: fills gaps in the server's profile with the cached
     * Facebook data, stores the token, the UID and the profile, then opens the edit-profile
     * screen.
     */
    public void storeUserDataOnPhone(UserProfile userToSaveOnPhone){
        Log.i(TAG, "Storing on phone ==> " + userToSaveOnPhone.toString() );
        try {
            // An empty or "0" age becomes "18"; an empty username falls back to the Facebook
            // display name, while the first and last names are overwritten with the Facebook ones.
            if(userToSaveOnPhone.getAge().isEmpty() || userToSaveOnPhone.getAge().equals("0") )
                userToSaveOnPhone.setAge("18");
            if (userToSaveOnPhone.getUsername().isEmpty()) {
                userToSaveOnPhone.setUsername(userNameOnFacebook);
            }
            userToSaveOnPhone.setFirstname(userFirstnameOnFacebook);
            userToSaveOnPhone.setLastName(userLastnameOnFacebook);
            if(userIdOnFacebook != null && !userIdOnFacebook.isEmpty())
                userToSaveOnPhone.setFacebookId(userIdOnFacebook);

            // The profile is stored and the screen left only if both storeFacebookToken and
            // storeFacebookUID return true; if either returns false the user stays here.
            if(UserProfileManager.Companion.storeFacebookToken(this,facebookToken) &&
                    UserProfileManager.Companion.storeFacebookUID(this,userIdOnFacebook)) {
                UserProfileManager.Companion.storeInPhone(this,userToSaveOnPhone);
                //we can pass to the next screens
                goToEditProfile();
            }
        } catch (Exception e) {
            Log.e(TAG, "An error occured : " + e.getMessage());
            Log.e(TAG, "Because : " + e.getCause());
            e.printStackTrace();
        }finally {
            // Runs whether storing succeeded, returned false or threw, clearing the flag and
            // showing the login buttons again.
            signInProcessIsRunning = false;
            enableLoginButtons();
        }
    }



    /**
     * Called through LoginCalls once the server accepts the Facebook data. It requests the picture
     * for the cached Facebook id, e.g. "/<id>/picture?width=300&height=300&redirect=0", where
     * redirect=0 makes Graph answer with JSON holding data.url rather than the image itself. It
     * then stores the profile with that URL; if the request cannot be built or its JSON has no
     * URL, the profile is stored without an avatar.
     */
    @Override
    public void onFacebookDatasPostSuccess(@Nullable final UserProfile dataSavedOnPhone) {
        //Let's get the user's picture using the GRAPH API
        try {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/" + userIdOnFacebook + "/picture?width="+widthFacebookPicture+
                            "&height="+heightFacebookPicture+"&redirect=0",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                String avatarUrl = response.getJSONObject().getJSONObject("data").getString("url");
                                Log.i(TAG, "GraphResponse : "+ response.toString() );
                                dataSavedOnPhone.setAvatarUrl(avatarUrl);
                                storeUserDataOnPhone(dataSavedOnPhone);
                            } catch (JSONException e) {
                                Log.e(TAG, "sendUserFacebookProfileToServer: Failed getting picture parsed url ");
                                Log.e(TAG, e.getMessage());
                                e.printStackTrace();
                                storeUserDataOnPhone(dataSavedOnPhone);
                            }

                        }
                    });
            request.executeAsync();
        } catch (Exception e) {
            Log.e(TAG, "Failed getting picture using GRAPH API ");
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            storeUserDataOnPhone(dataSavedOnPhone);
        }
    }

    /**
     * Called through LoginCalls when posting the Facebook data fails. It logs out of Facebook so
     * the next attempt starts a fresh login, resets the flag and the buttons, then shows an alert.
     */
    @Override
    public void onFacebookDatasPostFailure() {
        LoginManager.getInstance().logOut();
        signInProcessIsRunning = false;
        stopLoadingAnimation();
        Utils.presentAlert(SignInActivity.this,
                "Sorry", "Sign in process failed. Try again.");
        Log.e(TAG,"Failed to send user facebook data to server");
    }
}
