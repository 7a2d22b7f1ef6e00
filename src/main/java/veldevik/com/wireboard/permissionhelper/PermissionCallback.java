package veldevik.com.wireboard.permissionhelper;

/**
 * Receives the answer to a PermissionRequest.
 */
public interface PermissionCallback {
    void onPermissionResult(PermissionResult result);
}
