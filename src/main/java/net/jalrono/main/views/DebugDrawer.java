/*
 * Wraps a navigation drawer so that a back press closes it if it is open and otherwise does
 * nothing.
 */
package net.jalrono.main.views;

import com.mikepenz.materialdrawer.Drawer;

public class DebugDrawer {
    private final Drawer drawer;

    public DebugDrawer(Drawer drawer) {
        this.drawer = drawer;
    }

    public void onBackPressed(){
        if (drawer.isDrawerOpen())
            drawer.closeDrawer();
    }
}
