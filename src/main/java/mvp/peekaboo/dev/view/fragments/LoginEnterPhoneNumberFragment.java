/*
 * Collects a country code and phone number, POSTs them as JSON with Volley to the phone
 * verification route, and reports the outcome to the hosting activity, which onAttach requires to
 * implement OnPhoneNumberEnteredListener. The text and country listeners keep the send button
 * enabled only while the code and the number are both non-empty. A click runs
 * sendPhoneLoginRequest, which allows only one request in flight and shows progress through the
 * button's animation. onDestroy cancels whatever is still queued.
 */
package mvp.peekaboo.dev.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hbb20.CountryCodePicker;

import mvp.peekaboo.dev.R;
import mvp.peekaboo.dev.controller.AppEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEnterPhoneNumberFragment extends Fragment implements View.OnClickListener {

    private EditText mNumber;
    private CircularProgressButton mButton;
    private CountryCodePicker ccp;
    /**
     * Set true when a request is queued and reset in both callbacks. While it is true, further
     * send attempts only log.
     */
    private Boolean isSendingRequest = false;
    /**
     * Reset at the start of each send and set true only in onResponse, so the error path always
     * reports false.
     */
    private Boolean isRequestSuccessfullySend = false;
    /**
     * One request queue for every send; its pending requests are cancelled when the fragment is
     * destroyed, so no callback reaches a screen that is gone.
     */
    private RequestQueue queue;

    @Override
    public void onClick(View v) {
        if (v.getId() == mButton.getId()) {
            sendPhoneLoginRequest();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_login_enter_phone_number, container, false);

        mNumber = v.findViewById(R.id.phone_number_edit_text);
        mButton = v.findViewById(R.id.send_phone_number_btn);
        ccp = v.findViewById(R.id.ccp);

        mButton.setOnClickListener(this);
        mNumber.addTextChangedListener(phoneNumberWatcher);

        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                mButton.setEnabled(!(getCountryCode().isEmpty() || mNumber.getText().toString().isEmpty()));
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mButton.dispose();
        // The queue exists only after the first send, so a fragment that never sent has nothing to
        // cancel.
        if (queue != null) {
            // The predicate matches every request, so all pending ones are cancelled and their
            // listeners are not delivered. stop then halts the queue's dispatcher threads.
            queue.cancelAll(request -> true);
            queue.stop();
        }
    }

    /**
     * a simple way to communicate with our activity.
     */
    OnPhoneNumberEnteredListener phoneNumberListener;
    /**
     * Receives the full phone (code plus number), the code alone, and whether the server accepted
     * the request.
     */
    public interface OnPhoneNumberEnteredListener{
        void onPhoneNumberEntered(String phoneNumber, String countryCode, Boolean shouldProceedWithVerification);
    }

    public static final AppEnvironment env = new AppEnvironment();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //registers the activity to this fragment's listener
        try{
            // A host that does not implement the interface fails here with a ClassCastException
            // that carries its toString.
            phoneNumberListener = (OnPhoneNumberEnteredListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }


    /**
     * Only logs when a request is already in flight, and shows a toast instead of sending when
     * either field is empty.
     */
    public void sendPhoneLoginRequest() {
        if (!isSendingRequest) {
            isRequestSuccessfullySend = false;
            if (!getCountryCode().isEmpty() && !mNumber.getText().toString().isEmpty()) {
                // The flag is raised before the request is built, so taps during this call or
                // while waiting on the server are ignored.
                isSendingRequest = true;
                mButton.startAnimation();
                Toast.makeText(getContext(), "Please wait", Toast.LENGTH_LONG).show();
                System.out.println(getFullPhone());

                JSONObject unverifiedPhoneInfo = new JSONObject();
                try {
                    // The body has two keys: phone, where "+1" with "2025550100" gives
                    // "+12025550100", and country, which is the picker's display name. A failed
                    // put is only printed, and the request goes out with the keys added so far.
                    unverifiedPhoneInfo.put("phone", getFullPhone());
                    unverifiedPhoneInfo.put("country", ccp.getSelectedCountryName());
                    System.out.println(unverifiedPhoneInfo);
                }  catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The Volley queue is created on the first send attempt and kept for the next ones.
                if (queue == null) queue = Volley.newRequestQueue(getContext());

                // Volley delivers both callbacks on the main thread, so they can show toasts and
                // change the button directly.
                JsonObjectRequest SendUnverifiedPhoneNumberRequest = new JsonObjectRequest(Request.Method.POST, env.getRoute_phone_verify(), unverifiedPhoneInfo,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println("Response is: " + response);
                                isRequestSuccessfullySend = true;
                                // The activity is told first, with true. Then the flag is cleared
                                // and the animation reverted, so another send becomes possible.
                                phoneNumberListener.onPhoneNumberEntered(
                                        getFullPhone(),
                                        getCountryCode(),
                                        isRequestSuccessfullySend
                                );
                                Toast.makeText(getContext(), "Code was sent to you", Toast.LENGTH_LONG).show();
                                isSendingRequest = false;
                                mButton.revertAnimation();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        System.out.println("That didn't work!");
                        // Reports false to the activity because success is the only place the flag
                        // turns true, then re-enables sending.
                        phoneNumberListener.onPhoneNumberEntered(
                                getFullPhone(),
                                getCountryCode(),
                                isRequestSuccessfullySend
                        );
                        Toast.makeText(getContext(), "Failed to send code. Retry", Toast.LENGTH_LONG).show();
                        isRequestSuccessfullySend = false;
                        isSendingRequest = false;
                        mButton.revertAnimation();
                    }
                });
                // Add the request to the RequestQueue.
                queue.add(SendUnverifiedPhoneNumberRequest);

            } else {
                Toast.makeText(getContext(),
                        getString(R.string.country_and_phone_required), Toast.LENGTH_LONG).show();
            }
        }else{
            System.out.println("A request is already be sent ....");
        }
    }

    /**
     * Joins the plus-prefixed code and the typed digits with no separator or normalization: "+44"
     * and "7700900123" give "+447700900123".
     */
    private String getFullPhone() {
        return getCountryCode() + mNumber.getText().toString();
    }

    private String getCountryCode() {
        return ccp.getSelectedCountryCodeWithPlus();
    }

    TextWatcher phoneNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit and follows the same rule as the country-change listener, so
            // the button is enabled only when both parts are non-empty.
            mButton.setEnabled(!(getCountryCode().isEmpty() || mNumber.getText().toString().isEmpty()));
        }
    };
}
