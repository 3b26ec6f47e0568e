/*
 * Inflates a subclass's layout, binds its views with ButterKnife and loads shared state into
 * protected fields before any subclass code runs. Subclasses supply the layout id and the host
 * context. onCreateView fills the user profile, the settings and the two DAOs, then calls
 * initViews, initData, setupListeners and loadContent in that order. onViewReady runs later, from
 * onActivityCreated, so the hooks above can count on the fields being set but not on the activity
 * being created.
 */
package mvp.peekaboo.dev.controller.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import mvp.peekaboo.dev.database.PeekabooDatabase;
import mvp.peekaboo.dev.database.dao.MatchedUserDao;
import mvp.peekaboo.dev.database.dao.UserProfileDao;
import mvp.peekaboo.dev.model.UserProfile;
import mvp.peekaboo.dev.model.UserProfileManager;
import mvp.peekaboo.dev.model.UserSettings;

public abstract class BaseFragment extends Fragment {

    private View rootView;

    private PeekabooDatabase localDatabase;
    protected UserProfileDao userProfileDao;
    protected MatchedUserDao matchedUserDao;
    protected Context context;
    protected UserProfile userProfile;
    protected UserSettings userSettings;

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void setupListeners();

    protected abstract void loadContent();

    // Called once the host activity has been created.
    protected abstract void onViewReady();

    protected abstract int getLayoutResId();

    protected abstract Context getHostContext();

    protected View getRootView(){
        return rootView;
    }

    /**
     * Only a VISIBLE view becomes GONE; an INVISIBLE view stays INVISIBLE, and null is ignored.
     */
    protected void hideView(View view ){
        if( view == null ) return;
        if( view.getVisibility() == View.VISIBLE){
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Null is ignored, and both GONE and INVISIBLE become VISIBLE, so after this call a non-null
     * view is always shown.
     */
    protected void showView(View view){
        if( view == null ) return;
        if ( view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE ){
            view.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.onViewReady();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment adds the returned view to the container
        // itself.
        this.rootView = inflater.inflate(getLayoutResId(), container, false);

        // Binding has to come before initViews so that the bound view fields are set when the
        // hooks read them.
        ButterKnife.bind(this, this.rootView);

        // context must be set before the profile and database lookups below, which take it. It
        // must not be null, since getInstance calls getApplicationContext on it.
        this.context = getHostContext();
        this.userProfile = UserProfileManager.Companion.getProfileFromLocalStorage(this.context);
        this.userSettings = UserSettings.Companion.getSettingsFromSharedPreferences(getHostContext());

        this.localDatabase = PeekabooDatabase.getInstance(this.context);
        this.userProfileDao = this.localDatabase.userProfileDao();
        this.matchedUserDao = this.localDatabase.matchedUserDao();

        // The hooks run only after every protected field above is filled, so each of them may use
        // the DAOs, the profile and the settings.
        initViews();
        initData();
        setupListeners();
        loadContent();

        return this.rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
