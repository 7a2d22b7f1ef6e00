package veldevik.com.wireboard.permissionhelper;

/**
 * The answer to a PermissionRequest: granted only if every requested permission was granted.
 */
public class PermissionResult {

    private final boolean granted;

    public PermissionResult(boolean granted) {
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }
}
