/*
 * Supplies the home ViewPager with a new fragment for each requested position. Being a
 * FragmentStatePagerAdapter, it may destroy off-screen fragments and call getItem for them again
 * later.
 */
package mvp.peekaboo.dev.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import mvp.peekaboo.dev.view.fragments.MainScreenFragment
import mvp.peekaboo.dev.view.fragments.MessagingFragment
import mvp.peekaboo.dev.view.fragments.TwilioFragment

class HomePageAdapter(fm: FragmentManager):FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        // Always three pages: main screen, video match, messaging.
        return 3
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> MainScreenFragment()
            // Any position above 1 falls through to the messaging page.
            1 -> TwilioFragment()
            else -> MessagingFragment()
        }
    }


    override fun getPageTitle(position: Int): CharSequence? {
        // The base implementation returns null, so the pages have no titles.
        return super.getPageTitle(position)
    }

}
