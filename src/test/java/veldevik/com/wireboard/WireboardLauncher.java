package veldevik.com.wireboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app with Robolectric as its host, the part a phone plays: the application, the status
 * screen, and the keyboard service with input started on the status screen's test field. The main
 * looper then runs for the seconds -Dwireboard.seconds gives (default 300) while a desktop client
 * may connect; the console stands in for the screen and shows the field's text on each change.
 * Named outside surefire's patterns, so only -Dtest=WireboardLauncher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class WireboardLauncher {

    @Test
    public void run() throws InterruptedException {
        long seconds = Long.parseLong(System.getProperty("wireboard.seconds", "300"));
        Phone phone = new Phone(0);
        EditText field = phone.field;
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                System.out.println("Test field: " + s);
            }
        });

        System.out.println("Wireboard is running: TCP port " + phone.service.server.getPort()
                + ", discovery on UDP port 52946, for " + seconds + " s");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        phone.stop();
    }
}
