package veldevik.com.wireboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;

import veldevik.com.wireboard.StatusUserInterface.MainActivity;

/**
 * The host's part, as a phone plays it: the status screen, the keyboard service, and input started
 * on the status screen's test field, as when that field gets the focus.
 */
class Phone {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BigKeyboardService service;
    final EditText field;

    /**
     * With a port above 0 the settings are pointed at it first (tests use a free one, so runs
     * side by side don't meet); with 0 the settings' port stands.
     */
    Phone(int port) {
        if (port > 0) {
            RuntimeEnvironment.getApplication().getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE)
                    .edit().putString("TCPPort", String.valueOf(port)).commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        service = Robolectric.buildService(BigKeyboardService.class).create().get();
        // The test area is the list's last card: scroll to it so the list binds it.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        field = activity.findViewById(R.id.editTextTest);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        info.packageName = activity.getPackageName();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
    }

    /** A phone listening on a free port. */
    static Phone start() throws IOException {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        return new Phone(port);
    }

    DesktopClient connect() throws IOException {
        return new DesktopClient(service.server.getPort());
    }

    /** A client that said hello at protocol version 2 and is attached. */
    DesktopClient attach(String name) throws IOException {
        DesktopClient client = connect();
        client.hello(2, name);
        DesktopClient.waitUntil(() -> service.server.countActiveClients() > 0);
        return client;
    }

    void stop() {
        service.onDestroy();
        controller.pause().stop().destroy();
    }
}
