/*
 * Sends outgoing files to one client, one offer at a time. requestNextUpload offers the first
 * WAITING file by sending its info. The client's response then either starts the upload or removes
 * the file and offers the next. finishUpload removes a file whose upload task has ended and offers
 * the next one. Each change to the list reports the pending count to the TransferListener.
 */
package veldevik.com.wireboard;

import android.util.Log;

import java.io.Closeable;
import java.util.LinkedList;

public class UploadQueue implements Closeable {
    protected static final String logTag = UploadQueue.class.getName();
    private final LinkedList<OutgoingFile> pending;
    private final ClientConnection sender;
    private final TransferListener listener;

    public UploadQueue(ClientConnection sender,TransferListener listener){
        this.pending =new LinkedList<>();
        this.sender =sender;
        this.listener=listener;
    }

    /**
     * State moves to REQUESTED before the send, so a file is not offered twice even when
     * sendFileInfo fails. The method returns false when no file is waiting.
     */
    private boolean requestNextUpload(){
        for(OutgoingFile item : pending){
            if(item.getState()==OutgoingFile.TransferState.WAITING){
                item.setState(OutgoingFile.TransferState.REQUESTED);
                return sender.sendFileInfo(item.getFileName(), item.getMimeType(), item.getSize(), item.getId());
            }
        }
        return false;
    }

    public ClientConnection getSender() {
        return sender;
    }

    public void onClientResponse(int fileId, boolean remoteCancelled, boolean accepted) {
        boolean foundItem=false;
        for(OutgoingFile fitem : pending){
            if(fitem.getId()==fileId) {
                // Acceptance only counts while the file is REQUESTED, and it is checked before
                // remoteCancelled, so a response with both flags starts the upload.
                if(fitem.getState()==OutgoingFile.TransferState.REQUESTED && accepted){
                    foundItem=true;
                    Log.d(logTag,"Remote client accepted upload of " + fitem.getFileName());
                    fitem.setState(OutgoingFile.TransferState.ACCEPTED);
                    fitem.startUpload(this);
                    break;
                }
                if(remoteCancelled){
                    foundItem=true;
                    Log.d(logTag,"Remote client requested to cancel/deny upload of " + fitem.getFileName());
                    fitem.close();
                    // The loop breaks right after this removal, so the iterator never advances
                    // over the changed list.
                    pending.remove(fitem);
                    listener.onUploadCountChanged(pending.size(), sender.getSessionId());
                    requestNextUpload();
                    break;
                }
            }
        }
        if(!foundItem){
            Log.w(logTag,"Received command for unknown/not ready/cancelled file. FileID:" + fileId);
        }
    }

    public void enqueue(OutgoingFile pendingFile){
        pending.addLast(pendingFile);
        listener.onUploadCountChanged(pending.size(), sender.getSessionId());
        // Only the step from an empty list to one file starts an offer. Later files are offered by
        // onClientResponse or finishUpload.
        if(pending.size()==1){
            requestNextUpload();
        }
    }

    /**
     * When cancelled, the client is sent a notification with the error; otherwise the file is
     * reported as sent. Either way the next waiting file is offered.
     */
    public void finishUpload(OutgoingFile file, boolean cancelled, String error) {
        pending.remove(file);
        listener.onUploadCountChanged(pending.size(), sender.getSessionId());
        if(cancelled){
            sender.sendNotification(file.getId(),true,error);
        }else {
            sender.reportFileSent(file);
        }
        requestNextUpload();
    }

    @Override
    public void close(){
        // close() cancels running uploads. A cancelled task skips the isCancelled branch of
        // onPostExecute, so it does not call finishUpload.
        for(OutgoingFile item : pending){
            item.close();
        }
        pending.clear();
        listener.onUploadCountChanged(pending.size(), sender.getSessionId());
    }
}
