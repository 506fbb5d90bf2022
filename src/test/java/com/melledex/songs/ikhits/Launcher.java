/*
 * Builds the main activity through its lifecycle, lets Device deliver every started service and
 * drain async work, then walks the content view tree depth-first, printing one line per view, and
 * finally resets Device. The call order matters: printing before Device.run would show the screen
 * before any service or AsyncTask work reached it.
 */
package com.melledex.songs.ikhits;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the device's launcher does and prints what its screen then shows. The
 * README's start command runs it; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are attached and measured before printing.
        final Audio509316 activity = Robolectric.buildActivity(Audio509316.class).setup().get();
        Device.run();
        print(activity.findViewById(android.R.id.content), "");
        // Destroys the services that Device.run created, so later runs in the same process start
        // without them.
        Device.reset();
    }

    private static void print(View view, String indent) {
        final StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // The root frame carries the framework content id, so only ids other than that one add a
        // resource name.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content)
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        // Only the first matching branch adds detail, so a view extending TextView prints its text
        // and nothing else.
        if (view instanceof TextView)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        else if (view instanceof ProgressBar)
            line.append(' ').append(((ProgressBar) view).getProgress()).append('/')
                    .append(((ProgressBar) view).getMax());
        else if (view instanceof ImageView)
            line.append(((ImageView) view).getDrawable() != null ? " image " : " no image ")
                    .append(view.getMeasuredWidth()).append('x').append(view.getMeasuredHeight());
        System.out.println(line);
        // Each level adds two spaces, so a child of the root prints indented by two.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
