/*
 * Shows gallery items in a full-screen dialog, with a toolbar above a ViewPager, and lets the
 * caller drive the toolbar menu. open builds everything on the UI thread. Each page loads its
 * bitmap in the main scope through BitmapUtils, and onPageChange then onOpen run for the start
 * page and for each page selected later. Three pieces of state decide which menu items show: the
 * chosen download icon, menu visibility and share visibility, which refreshMenu combines. open
 * must run before any menu or title call, since toolbar is set there.
 */
package launcher

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.fendator.capacitor.plugin.imageGallery.R
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import download.BitmapUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import offline.OfflineResourceManager

/** A full-screen dialog: a toolbar over a pager of the images. */
class GalleryImageView(private val activity: Activity, private val resourceManager: OfflineResourceManager) : GalleryImageViewContract {
    private val scope = MainScope()
    private lateinit var toolbar: Toolbar
    /**
     * Which of the two download items is shown; a change takes effect on the next refreshMenu.
     */
    private var icon = R.id.downloadOrSaveIcon
    private var menuVisible = false
    private var shareVisible = false

    override fun open(items: List<GalleryItem>, index: Int, onPageChange: (Int) -> Unit, onOpen: () -> Unit, onDownload: () -> Unit) = activity.runOnUiThread {
        toolbar = Toolbar(activity).apply {
            inflateMenu(R.menu.gallery_menu)
            // Every item of the menu, share included, triggers onDownload, and the click counts as
            // handled.
            setOnMenuItemClickListener { onDownload(); true }
        }
        val pager = ViewPager(activity)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = items.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
            override fun instantiateItem(container: ViewGroup, position: Int) = ImageView(activity).also { view ->
                container.addView(view)
                // A failed load gives a null bitmap, which leaves that page empty.
                scope.launch { view.setImageBitmap(BitmapUtils.load { items[position].source.toImageRequestData(resourceManager) }) }
            }
        }
        // Set before the listener is added, so the start page is reported by the explicit calls
        // below and not by onPageSelected.
        pager.currentItem = index
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onPageChange(position)
                onOpen()
            }
        })
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(pager)
        }
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { setContentView(root) }.show()
        onPageChange(pager.currentItem)
        onOpen()
    }

    override fun setDownloadIcon(id: Int) {
        icon = id
    }

    override fun refreshMenu() = with(toolbar.menu) {
        findItem(R.id.downloadOrSaveIcon).isVisible = menuVisible && icon == R.id.downloadOrSaveIcon
        findItem(R.id.downloadOrSaveIconCrossed).isVisible = menuVisible && icon == R.id.downloadOrSaveIconCrossed
        findItem(R.id.share).isVisible = menuVisible && shareVisible
    }

    override fun setTitle(title: String) = toolbar.setTitle(title)

    override fun setActionMenuVisible(visible: Boolean) {
        menuVisible = visible
        refreshMenu()
    }

    override fun setShareVisible(visible: Boolean) {
        shareVisible = visible
        refreshMenu()
    }
}
