/*
 * Callbacks to go to a page, optionally with a Bundle, switch the navigation graph, go up, and set
 * the notifications badge count.
 */
package com.jalsatra.helpers;

import android.os.Bundle;

public interface NavigationListener {
    void navigateTo(int page);
    void navigateTo(int page, Bundle bundle);
    void changeGraph(int graph);
    void navigateUp();
    void notificationsBadge(int count);
}
