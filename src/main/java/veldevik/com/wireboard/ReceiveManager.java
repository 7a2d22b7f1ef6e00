/*
 * Tracks the files received over one client connection. startReceive rejects duplicate ids and
 * defers to a permission request when write access is missing. Otherwise it starts an
 * IncomingFile, asks the client for the data and starts the progress notification. onFileData
 * routes chunks by file id. Completion and abort return from IncomingFile, cancellation comes
 * through cancelFiles, and each change reports the active count to the TransferListener. Every
 * notification uses the session id as its id, so each connection shows one notification that is
 * replaced in place.
 */
package veldevik.com.wireboard;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import veldevik.com.wireboard.permissionhelper.PermissionHelper;
import veldevik.com.wireboard.permissionhelper.PermissionRequest;

public class ReceiveManager implements Closeable {
    protected static final String logTag = ReceiveManager.class.getName();
    /**
     * One shared instance is used by post, postDelayed and removeCallbacks, so removeCallbacks
     * matches the scheduled runs.
     */
    private Runnable updateTask = new NotificationUpdater(this);
    private LinkedList<IncomingFile> activeFiles;
    /**
     * Completed files are moved here from activeFiles by onFileComplete.
     */
    private LinkedList<IncomingFile> finishedFiles;

    /**
     * The handler is bound to the Looper of the thread that builds the manager, and
     * updateNotification runs there.
     */
    private final Handler handler = new Handler();
    private Context context;
    final ClientConnection sender;
    private final TransferListener listener;


    public ReceiveManager(Context context,ClientConnection sender,TransferListener listener){
        activeFiles =new LinkedList<>();
        finishedFiles =new LinkedList<>();
        this.context=context;
        this.sender=sender;
        this.listener=listener;
    }

    /**
     * Returning early when no file is active also ends the chain of one-second reposts.
     */
    final void updateNotification(){
        if(activeFiles.size()==0){
            return;
        }
        String text = "";
        String title;
        String statusText="";
        long sizeReceived=0,sizeTotal=0;
        StringBuilder textBuilder=new StringBuilder();
        // Sums the received and total bytes of all active files and collects their names, one per
        // line.
        for(IncomingFile file : activeFiles){
            sizeReceived+=file.getPosition();
            sizeTotal+=file.getSize();
            if(textBuilder.length()>0){
                textBuilder.append("\n");
            }
            textBuilder.append(file.getFileName());
        }
        // With several files, the title gives the count and the text lists the names. With one
        // file, the title is its name and the subtext shows its speed.
        if(activeFiles.size()>1){
            title = "Receiving " + activeFiles.size() + " files";
            text = textBuilder.toString();
        }else{
            title = "Receiving " + activeFiles.getFirst().getFileName();
            long speed ;
            if(sizeReceived>0){
                // Average speed since start in bytes per second. Example: 5,000,000 bytes after
                // 2,500 ms gives 5,000,000 * 1000 / 2,500 = 2,000,000 B/s. Multiplying first keeps
                // rates under 1 byte/ms.
                speed=sizeReceived*1000/(System.currentTimeMillis()-activeFiles.getFirst().getStartTime());
                statusText=FormatUtils.formatSize(speed);
                statusText+="/s";
            }else{
                statusText="0B/s";
            }
        }
        // Percent over all active files. Example: 30 MB of 120 MB gives 25; zero-byte files give 0.
        int progress = sizeTotal > 0 ? (int)(sizeReceived*100/sizeTotal) : 0;
        Intent buttonIntent = new Intent(context,ShareHelperActivity.class);
        buttonIntent.putExtra("Button_Action", 1);
        // FileID is 0 when several files are active. cancelFiles treats 0 with initiatedByUser as
        // every file.
        buttonIntent.putExtra("FileID", activeFiles.size() == 1 ?activeFiles.getFirst().getFileId():0);
        buttonIntent.putExtra("SessionID",sender.getSessionId());
        buttonIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        buttonIntent.setAction("ACTION_PRIVATE_NOTIFCIATION");
        // The session id is the request code and FLAG_UPDATE_CURRENT is set, so each session keeps
        // one PendingIntent whose extras are refreshed.
        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, sender.getSessionId(), buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder cBuilder = NotificationChannels.ensureChannel(context, NotificationChannels.CHANNEL_TRANSFERS);
            cBuilder.setSmallIcon(R.mipmap.ic_launcher);
            cBuilder.setContentTitle(title);
            cBuilder.setContentText(text);
            cBuilder.setSubText(statusText);
            cBuilder.setTicker(title);
            cBuilder.setOngoing(true);
            cBuilder.addAction(R.mipmap.ic_launcher, "Cancel", buttonPendingIntent);
            cBuilder.setProgress(100, progress, false);
        NotificationManager notificationManager =(NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            notificationManager.notify(sender.getSessionId(), cBuilder.build());
        }
        // Reschedules itself; the removeCallbacks calls in the cancel and finish notifications
        // break this chain.
        handler.postDelayed(updateTask, 1000);
    }

    /**
     * With dismiss set, it removes the session's notification and stops the updates. Otherwise, if
     * the file was the only or last one, the title names it. When other files remain, only a
     * single=true call shows "Transfer cancelled", and the progress notification continues
     * otherwise.
     */
    private void showCancelNotification(IncomingFile file, String error, boolean dismiss, boolean single){
        String title;
        NotificationManager notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager==null){
            return;
        }
        if(dismiss){
            notificationManager.cancel(sender.getSessionId());
            handler.removeCallbacks(updateTask);
            return;
        }
        if(activeFiles.size()==0 || (activeFiles.size()==1 && activeFiles.getFirst()==file)){
            title="Cancelled download of file " + file.getFileName();
        }else{
            if(!single) return;
            title="Transfer cancelled";
        }
        handler.removeCallbacks(updateTask);
        NotificationCompat.Builder nBuilder=NotificationChannels.ensureChannel(context, NotificationChannels.CHANNEL_TRANSFERS);
        nBuilder.setSmallIcon(R.mipmap.ic_launcher);
        nBuilder.setContentTitle(title);
        nBuilder.setContentText(error);
        nBuilder.setTicker(title);
        nBuilder.setOngoing(false);
        notificationManager.notify(sender.getSessionId(), nBuilder.build());
    }

    private void showFinishedNotification(IncomingFile file){
        // Callers remove the file from activeFiles first. So this shows only when no other file is
        // still active, and otherwise the progress notification stays.
        if(activeFiles.size()!=0 &&( activeFiles.size()!=1 || activeFiles.getFirst()!=file )) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager==null){
            return;
        }

        handler.removeCallbacks(updateTask);
        String title="Finished receiving file " + file.getFileName();
        Intent buttonIntent = new Intent(context,ShareHelperActivity.class);
        buttonIntent.putExtra("Button_Action", 2);
        buttonIntent.putExtra("FilePath", file.getFinalPath());
        buttonIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        buttonIntent.setAction("ACTION_PRIVATE_NOTIFCIATION");
        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, sender.getSessionId(), buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent buttonDeleteIntent = new Intent(context,ShareHelperActivity.class);
        buttonDeleteIntent.putExtra("Button_Action", 3);
        buttonDeleteIntent.putExtra("FilePath", file.getFinalPath());
        buttonDeleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        buttonDeleteIntent.putExtra("SessionID",sender.getSessionId());
        buttonDeleteIntent.setAction("ACTION_PRIVATE_NOTIFCIATION");
        // PendingIntent matching ignores extras, so this uses a request code one above the session
        // id. That keeps the Delete intent from replacing the Share intent.
        PendingIntent buttonDeletePendingIntent = PendingIntent.getActivity(context, sender.getSessionId()+1, buttonDeleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nBuilder=NotificationChannels.ensureChannel(context, NotificationChannels.CHANNEL_TRANSFERS);
        nBuilder.setSmallIcon(R.mipmap.ic_launcher);
        nBuilder.setContentTitle(title);
        nBuilder.setSubText(FormatUtils.formatSize(file.getSize()));
        nBuilder.setTicker(title);
        nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        nBuilder.addAction(R.mipmap.ic_launcher,"Share",buttonPendingIntent);
        nBuilder.addAction(R.mipmap.ic_launcher,"Delete",buttonDeletePendingIntent);
        nBuilder.setOngoing(false);
        notificationManager.notify(sender.getSessionId(), nBuilder.build());
    }


    /**
     * enqueueChunk may wait for queue room, so this caller is held until the writer accepts the
     * chunk. Data for an unknown id is logged and dropped.
     */
    public void onFileData(int fileId, long offset, ByteBuffer chunk){
        for (IncomingFile fitem : activeFiles) {
            if (fitem.getFileId() == fileId){
                fitem.enqueueChunk(new IncomingFile.DataChunk(chunk,offset));
                return;
            }
        }
        Log.w(logTag,"File data for unknown/cancelled FileID " + fileId);
    }

    /**
     * Matches the given id, or every file when fileId is 0 and initiatedByUser is set. The
     * iterator allows removal during the loop. A remote cancel only shows a notification. A user
     * cancel dismisses the notification and tells the client. Other cancels send the client an
     * empty message.
     */
    public void cancelFiles(int fileId,boolean initiatedByUser,boolean remoteCancel){
        Iterator<IncomingFile> iterator = activeFiles.iterator();
        while (iterator.hasNext()) {
            IncomingFile fitem = iterator.next();
            if(fitem.getFileId()==fileId||(fileId==0 && initiatedByUser)) {
                fitem.close();
                iterator.remove();
                listener.onReceiveCountChanged(activeFiles.size(), sender.getSessionId());
                if(remoteCancel){
                    Log.w(logTag,"Remote client cancelled upload of file " + fitem.getFileName());
                    showCancelNotification(fitem,"Remote Client cancelled the transfer",false,false);
                }else{
                    if(initiatedByUser) {
                        Log.d(logTag, "User cancelled upload of file " + fitem.getFileName());
                        showCancelNotification(fitem,"",true,fileId==0);
                        sender.sendNotification(fitem.getFileId(),false,"User cancelled transfer");
                    }else{
                        sender.sendNotification(fitem.getFileId(),false,"");
                    }
                }
            }
        }
    }

    /**
     * A duplicate id is logged and gets no reply to the client.
     */
    public void startReceive(String fileName, String mimeType,long size,int fileId) {
        for (IncomingFile fItem : activeFiles) {
            if (fItem.getFileId() == fileId) {
                Log.e(logTag, "Remote client tries to upload file with duplicate ID. Already receiving: " + fItem.getFileName());
                return;
            }
        }

        // The request code 54349 is used. PermissionResponder calls this method again on a grant,
        // and the permission is checked anew then.
        if(! PermissionHelper.hasPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
            PermissionRequest.request(context.getApplicationContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    54349,
                    "Permission required",
                    "Write permission for the external storage is needed to receive the file " + fileName,
                    R.mipmap.ic_launcher
            ).setCallback(new PermissionResponder(this,fileName,mimeType,size,fileId));
            return;
        }

        IncomingFile newFile=new IncomingFile(fileName,mimeType,fileId,size,this);
        if(!newFile.start(context)){
            // A failed start is reported to the client with its error, and the file is never
            // added.
            sender.sendNotification(fileId,false,newFile.getErrorMessage());
        }else {
            Log.d(logTag,"Starting to receive file " + newFile.getFileName() + " Size: " + FormatUtils.formatSize(newFile.getSize()));
            // The file is added before sendRequest, so it is in activeFiles when the client's data
            // arrives.
            activeFiles.add(newFile);
            sender.sendRequest(newFile.getFileId());
            handler.post(updateTask);
            listener.onReceiveCountChanged(activeFiles.size(), sender.getSessionId());
        }
    }

    public void onFileComplete(IncomingFile file) {
        Log.d(logTag,"Completed file " + file.getFileName());
        // The file is removed before showFinishedNotification, whose check depends on the files
        // that remain.
        activeFiles.remove(file);
        finishedFiles.add(file);
        listener.onReceiveCountChanged(activeFiles.size(), sender.getSessionId());
        sender.reportFileReceived(file);
        showFinishedNotification(file);
    }

    public void abortFile(IncomingFile file,String error) {
        // close() deletes the temp file. The client then gets the error, and the user sees the
        // cancel notification.
        file.close();
        activeFiles.remove(file);
        listener.onReceiveCountChanged(activeFiles.size(), sender.getSessionId());
        sender.sendNotification(file.getFileId(), false, error);
        showCancelNotification(file,error,false,false);
    }


    @Override
    public void close() {
        for(IncomingFile file : activeFiles){
            file.close();
        }
        // A single notification covers every file. It is shown before clear() so the list still
        // has a first file, and single=true lets the multi-file title appear.
        if(activeFiles.size()>0) {
            showCancelNotification(activeFiles.getFirst(), "Disconnected from remote client", false,true);
        }
        activeFiles.clear();
        listener.onReceiveCountChanged(activeFiles.size(), sender.getSessionId());
        // Nulling context means the manager must not be used after close().
        context=null;
    }
}
