/*
 * Receives the result of a storage write-permission request made for a file offer. It holds the
 * offer's name, type, size and id. If the connection is still attached, a grant restarts the offer
 * through ReceiveManager.startReceive, and a refusal tells the client why. When the connection is
 * not attached, nothing is done.
 */
package veldevik.com.wireboard;

import veldevik.com.wireboard.permissionhelper.PermissionCallback;
import veldevik.com.wireboard.permissionhelper.PermissionResult;

class PermissionResponder implements PermissionCallback {
    final ReceiveManager manager;
    final String fileName;
    final String mimeType;
    final long size;
    final int fileId;
    PermissionResponder(ReceiveManager manager, String fileName, String mimeType, long size, int fileId){
        this.manager=manager;
        this.fileName=fileName;
        this.mimeType=mimeType;
        this.size=size;
        this.fileId=fileId;
    }
    @Override
    public void onPermissionResult(PermissionResult result) {
        if(manager.sender.isAttached()) {
            if (result.isGranted()) {
                manager.startReceive(fileName, mimeType, size, fileId);
            } else {
                manager.sender.sendNotification(fileId, false, "Write permission for external storage missing");
            }
        }
    }
}
