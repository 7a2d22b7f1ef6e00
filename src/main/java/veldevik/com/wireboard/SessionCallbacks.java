package veldevik.com.wireboard;

import android.support.annotation.NonNull;

public interface SessionCallbacks {

    void onHostFound(String host, int port);

    void setHostPort(String host, int port, int appVersion);

    void setHostIP(String name, String deviceId);

    @NonNull
    Endpoint getSession();

    void setRegion(int diffX, int diffY, int tol, boolean scaleOnly);

    void setPosition(int diffX, int diffY);

    void closeSession();

    public static class Endpoint {
        String host;
        int port;
    }

}
