package mvp.peekaboo.dev.controller

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.adapters.HomePageAdapter
import mvp.peekaboo.dev.view.Camera2Fragment

/**
 * Home screen: pages 0 main screen, 1 video match, 2 messaging. The pages ask for one another
 * through OnFragmentSelectedListener.
 */
class HomeActivity : AppCompatActivity(), Camera2Fragment.OnFragmentSelectedListener {

    private lateinit var mViewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        mViewPager = findViewById(R.id.home_view_pager)
        mViewPager.adapter = HomePageAdapter(supportFragmentManager)
        // Opens on the video match page, between the main screen and messaging.
        mViewPager.currentItem = 1
    }

    override fun onFragmentIndexSelected(fragmentIndex: Int) {
        mViewPager.currentItem = fragmentIndex
    }
}
