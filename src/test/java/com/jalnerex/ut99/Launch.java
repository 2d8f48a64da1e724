package com.jalnerex.ut99;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints each text its screen shows, until the install
 * thread has ended. {@code -Dut99.activity=VrActivity} starts the headset's activity instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        start(Class.forName("com.jalnerex.ut99." + System.getProperty("ut99.activity", "GameActivity"))
                .asSubclass(Activity.class));
    }

    /** Returns the text that the screen of {@code activity} shows once its install has ended. */
    static String start(Class<? extends Activity> activity) throws InterruptedException {
        ViewGroup content = Robolectric.buildActivity(activity).setup().get()
                .findViewById(android.R.id.content);
        TextView status = (TextView) content.getChildAt(0);
        Thread install = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UT99Patch469")) {
                install = thread;
            }
        }
        // The install thread posts each text to the main looper, which Robolectric runs only when
        // asked; each text that a run leaves on the screen is printed.
        String shown = "";
        boolean running;
        do {
            running = install != null && install.isAlive();
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText().toString();
            if (!text.equals(shown)) {
                System.out.println(text);
                shown = text;
            }
            if (running) {
                install.join(50);
            }
        } while (running);
        return shown;
    }
}
