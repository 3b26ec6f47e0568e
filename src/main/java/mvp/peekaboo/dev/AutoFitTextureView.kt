package mvp.peekaboo.dev

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

class AutoFitTextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : TextureView(context, attrs, defStyle) {
    /**
     * Ratio width of the current aspect ratio.
     */
    private var ratioWidth = 0

    /**
     * Ratio height of the current aspect ratio.
     */
    private var ratioHeight = 0

    /**
     * Set the aspect ratio of the auto fit texture view.
     *
     * @param width Width.
     * @param height Height.
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is accepted and turns the ratio off.
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    /**
     * On measure method of the auto fit texture view.
     *
     * @param pWidthMeasureSpec Width measure spec.
     * @param pHeightMeasureSpec Height measure spec.
     */
    override fun onMeasure(pWidthMeasureSpec: Int, pHeightMeasureSpec: Int) {
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec)
        val widthMeasureSpec: Int = View.MeasureSpec.getSize(pWidthMeasureSpec)
        val heightMeasureSpec: Int = View.MeasureSpec.getSize(pHeightMeasureSpec)
        // A zero on either side means no ratio is set, so the view takes the full size the parent
        // offers.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Fits the largest box of the set ratio inside the offered size. Example: 1080x1920
            // offered with ratio 3:4 gives 1920*3/4 = 1440 > 1080, so the view becomes 1080 wide
            // and 1080*4/3 = 1440 high. Integer division rounds down.
            if (widthMeasureSpec < heightMeasureSpec * ratioWidth / ratioHeight) {
                setMeasuredDimension(widthMeasureSpec, widthMeasureSpec * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(heightMeasureSpec * ratioWidth / ratioHeight, heightMeasureSpec)
            }
        }
    }
}
