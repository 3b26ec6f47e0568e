/*
 * Pager adapter for the walkthrough: each page inflates one slide showing the image and title at
 * its position.
 */
package mvp.peekaboo.dev.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import mvp.peekaboo.dev.R

class SlideAdapterWalkthrough(var context: Context) : PagerAdapter() {

    lateinit var inflater: LayoutInflater

    val list_images = arrayOf(R.drawable.img_walkthrough_1, R.drawable.img_walkthrough_2, R.drawable.img_walkthrough_3, R.drawable.img_walkthrough_4)

    /**
     * Titles and images are matched by index, and the page count comes from the titles, so both
     * arrays must keep the same length.
     */
    val list_title = arrayOf("GO LIVE ON YOUR PHONE", "GET MATCHED INSTANTLY", "TALK IN VIDEO WITH YOUR MATCH", "YOU CAN ALSO CHAT WITH YOUR MATCH")

    override fun getCount(): Int {
        return list_title.size
    }

    override fun isViewFromObject(view: View, objet: Any): Boolean {
        return view == objet
    }

    override fun  instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = LayoutInflater.from(context)
        val view:View=inflater.inflate(R.layout.slide_walkthrough,container,false)
        val layout: LinearLayout= view.findViewById(R.id.slider_main_layout)
        val imageView=view.findViewById<ImageView>(R.id.slide_image_view)
        val walkthroughTitle=view.findViewById<TextView>(R.id.walkthrough_title)
        imageView.setImageResource(list_images[position])
        walkthroughTitle.text=list_title[position]
        // The page view is both added to the container and returned as the key, so
        // isViewFromObject matches pages by identity.
        container.addView(view)




        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast assumes the slide layout's root is a LinearLayout; any other root type throws
        // here.
        container.removeView(obj as LinearLayout)
    }

}
