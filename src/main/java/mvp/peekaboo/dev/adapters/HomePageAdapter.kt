package mvp.peekaboo.dev.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class HomePageAdapter(fm: FragmentManager):FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        // Always three pages, each an empty Fragment.
        return 3
    }

    override fun getItem(position: Int): Fragment {
        val fragment = Fragment()
        return fragment
    }


    override fun getPageTitle(position: Int): CharSequence? {
        // The base class returns null, so pages get no title.
        return super.getPageTitle(position)
    }

}
