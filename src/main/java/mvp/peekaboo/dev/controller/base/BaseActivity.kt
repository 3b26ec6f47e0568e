package mvp.peekaboo.dev.controller.base

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import mvp.peekaboo.dev.model.UserProfile
import mvp.peekaboo.dev.model.UserProfileManager
import mvp.peekaboo.dev.model.UserSettings

/**
 * BaseActivity: Using Template method design pattern
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * A placeholder until onCreate replaces it with the stored profile.
     */
    private var mUserProfile = UserProfile()

    private var mUserSettings = UserSettings()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before initViews() runs so subclasses can look up their views there.
        setContentView(getLayoutId())

        //profile is loaded first and then settings
        mUserProfile = UserProfileManager.getProfileFromLocalStorage(getHostContext())
       // getHostContext() is called during onCreate, so subclasses must return a usable context
       // without relying on anything they set up later.
       mUserSettings = UserSettings.getSettingsFromSharedPreferences(getHostContext())



        //1 First init UI components
        initViews()

        //2 then load Data from various sources
        loadData()

        //3 setup toolbar
        setupToolbar()


        //4 setup listeners
        setupListeners()




    }



    protected abstract fun getLayoutId(): Int

    /**
     * All classes extending us should be able to return
     * host context
     */
    protected abstract fun getHostContext(): Context

    protected abstract fun initViews()

    protected abstract fun setupListeners()

    protected abstract fun loadData()


    protected abstract fun setupToolbar()

}
