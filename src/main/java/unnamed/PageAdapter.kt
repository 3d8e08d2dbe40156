/*
 * Supplies the fragments for a tabbed pager: position 0 yields TabPuntosFragment and position 1
 * yields TabRecompensasFragment, while the page count comes from the totalTabs constructor
 * argument.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.gallevio.mangiamos.TabPuntosFragment
import com.gallevio.mangiamos.TabRecompensasFragment

class PageAdapter(private val myContext: Context, fm: FragmentManager, private var totalTabs: Int) :
    FragmentPagerAdapter(fm){

    private var _fragments: ArrayList<Fragment>? = null

    fun PagerAdapter(activity: FragmentManager) {
        _fragments = ArrayList()

    }
    fun add(fragment: Fragment?)
    {
        _fragments!!.add(fragment!!)
    }
    override fun getItem(position: Int): Fragment {

        var fragment: Fragment = Fragment()
        // Any position other than 0 or 1, for example 2 when totalTabs is 3, falls through and
        // returns the blank Fragment created above.
        when (position) {
            0 -> {
                fragment = TabPuntosFragment()
            }
            1 -> {
                fragment = TabRecompensasFragment()
            }
        }
        return fragment
    }

    override fun getCount(): Int {
        return totalTabs
    }

}
