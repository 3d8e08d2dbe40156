/*
 * Shows the rewards screen in one of two states, chosen from the stored session. If a user id is
 * saved under "userid", it shows the logged-in layout and builds a two-tab TabLayout tied to a
 * ViewPager fed by PageAdapter; otherwise it shows the logged-off layout. Listeners run in both
 * directions, so swiping moves the tab indicator and tapping a tab moves the page. In either state
 * the login button opens IniciarSesionActivity and finishes the host activity.
 */
package com.gallevio.mangiamos

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import unnamed.PageAdapter

class RecompensasFragment : Fragment() {

    /**
     * Assigned only in the logged-in branch, the same branch that registers the tab listener
     * reading it, so it is set before any tab can be selected.
     */
    private lateinit var viewPager: ViewPager
    private var recompensaView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        recompensaView= inflater.inflate(R.layout.fragment_recompensas,container,false)

        val sharedPref: SharedPreferences = activity!!.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // A missing key yields 0, which the check below treats as having no session.
        val sessionUser = sharedPref.getInt("userid",0)

        if(sessionUser != 0 ) {

            recompensaView?.findViewById<ConstraintLayout>(R.id.LoggedOffView)?.visibility = View.GONE
            recompensaView?.findViewById<ConstraintLayout>(R.id.LoggedInView)?.visibility = View.VISIBLE

            val tabLayout: TabLayout? = recompensaView?.findViewById(R.id.tabLayout)
            tabLayout?.addTab(tabLayout.newTab().setText("Puntos"))
            tabLayout?.addTab(tabLayout.newTab().setText("Recompensas"))


            // The tab count is read after both tabs are added, so the adapter gets 2 pages, and
            // tab positions 0 and 1 match page indexes 0 and 1.
            val adapter =PageAdapter( activity!!,childFragmentManager, tabLayout!!.tabCount )
            viewPager= recompensaView!!.findViewById(R.id.pager)
            viewPager.adapter=adapter
            viewPager.addOnPageChangeListener( TabLayout.TabLayoutOnPageChangeListener( tabLayout ) )

            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewPager.currentItem = tab.position
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    //do nothing
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    //do nothing
                }
            })

        }else{

            recompensaView?.findViewById<ConstraintLayout>(R.id.LoggedOffView)!!.visibility = View.VISIBLE
            recompensaView?.findViewById<ConstraintLayout>(R.id.LoggedInView)!!.visibility = View.GONE

        }

        // The lookup happens in both states, so the inflated layout must contain btnLogin even
        // when its section is hidden; otherwise the !! throws.
        var btnInit= recompensaView!!.findViewById<Button>(R.id.btnLogin)
        btnInit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent(this@RecompensasFragment.activity, IniciarSesionActivity::class.java)
                activity?.startActivity(i)
                activity?.finish()
            }
        })

        return recompensaView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reached from the toolbar home item, this pops the host activity's fragment back stack.
     */
    fun onBackPressed(){
        activity!!.getSupportFragmentManager().popBackStack()
    }
}
