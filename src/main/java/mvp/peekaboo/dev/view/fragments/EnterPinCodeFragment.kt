/*
 * Collects a four-character verification code for a phone number passed in the fragment's
 * arguments and posts it to the server. onCreate reads phone and country from the arguments, and
 * onCreateView binds the four single-character inputs and the buttons, then wires the listeners
 * and disables the confirm button. Each input's text watcher rechecks whether all four fields are
 * filled and moves focus on. Confirm sends the phone and joined pin, and retry asks for a new
 * code. A successful check hands the server's JSON to the host activity, which onAttach requires
 * to implement the listener, and onDestroy cancels the shared request queue.
 */
package mvp.peekaboo.dev.view.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.controller.AppEnvironment
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */
class EnterPinCodeFragment : Fragment(), View.OnClickListener {
    companion object {
        private const val TAG = "EnterPinCodeFragment"
    }

    // Constants
    val PHONE_NUMBER_ARGUMENT_KEY = "PHONE"
    /**
     * Both keys must match what the code creating this fragment puts in its arguments; onCreate
     * reads the phone and country under them.
     */
    val COUNTRY_CODE_ARGUMENT_KEY = "CODE"

    val env = AppEnvironment()

    // Variables Properties
    var phoneNumberReceived: String? = null
    /**
     * Set only in onCreate; stays null when there are no arguments or a key is absent.
     */
    var countryCodeReceived: String? = null

    // Views Properties
    lateinit var finishBtn: CircularProgressButton
    lateinit var retryBtn: Button
    lateinit var phoneNumberFull: TextView

    lateinit var code_1: EditText
    lateinit var code_2: EditText
    lateinit var code_3: EditText
    lateinit var code_4: EditText

    // Listener Properties
    var mListener: OnUserDataReceivedFromServerListener? = null

    // One request queue for every request of this screen; its pending requests are cancelled when
    // the fragment is destroyed, so no callback reaches a screen that is gone.
    private var queue: RequestQueue? = null

    /**
     * Created on first use and kept in the field, so onDestroy finds a queue only once a request
     * was sent; needs the fragment to have a context.
     */
    private fun queue(): RequestQueue = queue ?: Volley.newRequestQueue(context).also { queue = it }

    /**
     * Runs after every edit, so emptying any one field disables confirm again.
     */
    private fun LookOnButtonState() {
        finishBtn.isEnabled = (!code_1.text.isNullOrEmpty() && !code_2.text.isNullOrEmpty() &&
                !code_3.text.isNullOrEmpty() && !code_4.text.isNullOrEmpty())
    }

    private fun clearInputs() {
        code_1.text.clear()
        code_2.text.clear()
        code_3.text.clear()
        code_4.text.clear()
        // Clearing each field fires its watcher, which moves focus code_1 to code_2, code_2 to
        // code_3, code_3 to code_4; without this line the cursor would end on the last input.
        code_1.requestFocus()
    }

    /**
     * Same test as LookOnButtonState, used as a guard so a click never sends a partial pin.
     */
    private fun codeIsFullEntered(): Boolean =
            (code_1.text.isNotEmpty() && code_2.text.isNotEmpty() &&
                    code_3.text.isNotEmpty() && code_4.text.isNotEmpty())


    /**
     * Joins the inputs in order, e.g. "1", "2", "3", "4" gives "1234"; a field holding more than
     * one character adds all of it.
     */
    private fun getFullPin(): String {
        val sb = StringBuilder()
        sb.append(code_1.text.toString())
        sb.append(code_2.text.toString())
        sb.append(code_3.text.toString())
        sb.append(code_4.text.toString())
        return "" + sb
    }

    /**
     * Posts phone and country to the phone-verify route; the result is reported only by a toast,
     * and the inputs are left as they are.
     */
    private fun resendCode() {
        val payload = JSONObject()
        payload.put("phone", phoneNumberReceived)
        payload.put("country", countryCodeReceived)
        queue().add(
                JsonObjectRequest(Request.Method.POST,
                        env.getRoute_phone_verify(), payload,
                        Response.Listener { response ->
                            Log.i(TAG, "request succeed : $response")
                            Toast.makeText(context, "Code was sent to you", Toast.LENGTH_LONG).show()
                        }, Response.ErrorListener { error ->
                    Log.e(TAG, "That didn't work because $error")
                    Toast.makeText(context, "Failed. Retry please", Toast.LENGTH_SHORT).show()
                }
                ))
    }

    /**
     * Does nothing unless all four fields are filled; on either outcome the button's progress
     * animation is reverted.
     */
    private fun sendPinRequest() {
        if (codeIsFullEntered()) {
            finishBtn.startAnimation()

            val queue = queue()
            val payload = JSONObject()
            payload.put("phone", phoneNumberReceived)
            payload.put("pin", getFullPin())

            queue.add(JsonObjectRequest(Request.Method.POST,
                    env.getRoute_pin_verify(), payload,
                    Response.Listener { response ->
                        Log.i(TAG, "Authenticated : $response")
                        Toast.makeText(context, "Authenticated", Toast.LENGTH_LONG).show()
                        finishBtn.revertAnimation()
                        // The host receives the server's response and decides what follows.
                        mListener?.onDataReceived(response)
                    }, Response.ErrorListener { error ->
                Toast.makeText(context, "Wrong code", Toast.LENGTH_SHORT).show()
                // Any error, not only a rejected pin, is shown as a wrong code and empties all
                // four fields.
                clearInputs()
                finishBtn.revertAnimation()
            }
            ))
        }
    }

    /**
     * Both buttons route to onClick. The first three watchers move focus forward after any change,
     * deletions included, and the last only refreshes the button state.
     */
    private fun setUpListenner() {
        retryBtn.setOnClickListener(this)
        finishBtn.setOnClickListener(this)
        code_1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                LookOnButtonState()
                code_2.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        code_2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                LookOnButtonState()
                code_3.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        code_3.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                LookOnButtonState()
                code_4.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        code_4.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                LookOnButtonState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun setValues() {
        // Starts disabled because all four inputs are still empty.
        finishBtn.isEnabled = false

        // The phone is shown only when both phone and country arrived; otherwise the text view
        // keeps the layout's text.
        if (phoneNumberReceived.isNullOrEmpty() || countryCodeReceived.isNullOrEmpty()) {
        } else {
            phoneNumberFull.text = phoneNumberReceived
        }
    }

    /**
     * Implemented by the host activity to receive the response after a successful pin check.
     */
    interface OnUserDataReceivedFromServerListener {
        fun onDataReceived(responseData: JSONObject)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host lacks the listener, so mListener is set while the
        // fragment is attached.
        if (context is OnUserDataReceivedFromServerListener) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement OnUserDataReceivedFromServerListener")
        }
    }

    /**
     * Tells the two buttons apart by view id; clicks from any other view are ignored.
     */
    override fun onClick(v: View?) {
        if (v?.id == finishBtn.id) {
            println("Sending code verification request")
            sendPinRequest()
        } else if (v?.id == retryBtn.id) {
            println("Resending code to your phone number")
            resendCode()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The filter matches every request, so all pending callbacks are dropped before the queue
        // stops; nothing runs if no request was ever sent.
        queue?.run { cancelAll(RequestQueue.RequestFilter { true }); stop() }
    }

    // Main Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            phoneNumberReceived = it.getString(PHONE_NUMBER_ARGUMENT_KEY, null)
            countryCodeReceived = it.getString(COUNTRY_CODE_ARGUMENT_KEY, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_enter_pin_code, container, false)

        code_1 = view.findViewById(R.id.code_char_1)
        code_2 = view.findViewById(R.id.code_char_2)
        code_3 = view.findViewById(R.id.code_char_3)
        code_4 = view.findViewById(R.id.code_char_4)

        phoneNumberFull = view.findViewById<TextView>(R.id.phone_number_text_view)
        retryBtn = view.findViewById<Button>(R.id.resend_code_button)
        finishBtn = view.findViewById<CircularProgressButton>(R.id.confirm_code_btn)

        // Wired only after every view is bound, since the watchers and onClick use them.
        setUpListenner()
        setValues()

        return view
    }

}
