// Stand-in for the Facebook SDK's LoginButton: a tap signs into the test account, or reports a cancel when none is set.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {
    private List<String> readPermissions = Collections.emptyList();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) { super(context); }
    public LoginButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setReadPermissions(String... permissions) { readPermissions = Arrays.asList(permissions); }

    /** The latest callback registered gets the login's outcome. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** The app's own click listener runs first; the login's outcome follows on the main thread. */
    @Override
    public boolean performClick() {
        super.performClick();
        final List<String> permissions = readPermissions;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                String userId = AccessToken.getTestAccountUserId();
                if (userId == null) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, permissions);
                AccessToken.setCurrentAccessToken(token);
                Profile.fetchProfileForCurrentAccessToken();
                callback.onSuccess(new LoginResult(token));
            }
        });
        return true;
    }
}
