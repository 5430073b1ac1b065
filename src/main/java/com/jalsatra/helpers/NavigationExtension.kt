package com.jalsatra.helpers

import android.content.Intent
import android.util.SparseArray
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * One NavHostFragment per graph in the container, each under its own tag so a recreated activity
 * finds them again. The bar's menu item ids are the graph ids. Only the selected host is attached
 * (and primary, so Back pops inside its tab); the others stay detached with their back stacks.
 * Reselecting a tab pops it to its start. The intent's deep links go to the graph that knows
 * them, which is then selected. The LiveData gives the selected graph's NavController.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    val hosts = SparseArray<NavHostFragment>()
    val selectedNavController = MutableLiveData<NavController>()

    navGraphIds.forEachIndexed { index, graphResId ->
        val tag = "nav_host#$index"
        val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(graphResId).also {
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        hosts.put(host.navController.graph.id, host)
    }

    fun show(itemId: Int, now: Boolean) {
        val selected = hosts.get(itemId)
        val transaction = fragmentManager.beginTransaction()
        for (i in 0 until hosts.size()) {
            if (hosts.valueAt(i) != selected) transaction.detach(hosts.valueAt(i))
        }
        transaction.attach(selected).setPrimaryNavigationFragment(selected)
        if (now) transaction.commitNow() else transaction.commit()
        selectedNavController.value = selected.navController
    }

    show(selectedItemId, true)

    setOnItemSelectedListener { item ->
        if (fragmentManager.isStateSaved || hosts.get(item.itemId) == null) {
            false
        } else {
            show(item.itemId, false)
            true
        }
    }

    setOnItemReselectedListener { item ->
        val navController = hosts.get(item.itemId).navController
        navController.popBackStack(navController.graph.startDestination, false)
    }

    for (i in 0 until hosts.size()) {
        if (hosts.valueAt(i).navController.handleDeepLink(intent) && selectedItemId != hosts.keyAt(i)) {
            selectedItemId = hosts.keyAt(i)
        }
    }

    return selectedNavController
}
