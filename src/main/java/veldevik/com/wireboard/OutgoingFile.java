/*
 * Wraps a content URI as a file to upload. fromUri reads the display name and size through the
 * content resolver, opens an input stream and takes an id from a static counter. UploadQueue moves
 * the state from WAITING through REQUESTED to ACCEPTED. startUpload then runs UploadTask on its
 * own single-thread executor, which cuts the stream into SendFileData packets and hands each to
 * the connection. When the task ends without being cancelled, it closes the file and reports back
 * through the queue's finishUpload.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import veldevik.com.wireboard.packet.SendFileData;

public class OutgoingFile implements Closeable {
    private static final String logTag = OutgoingFile.class.getName();
    private String fileName;
    private long size;
    private TransferState state;
    private int id;
    private InputStream inputStream;
    private String mimeType;
    /**
     * nextId is shared by every instance, and the pre-increment in fromUri makes the first id 1.
     */
    private static int nextId=0;
    /**
     * Stays null until startUpload, and its presence keeps the upload from starting twice.
     */
    private UploadTask uploadTask =null;

    /**
     * The WAITING, REQUESTED and ACCEPTED states are set by UploadQueue. This class sets
     * TRANSFERRING, FINISHED and CLOSED.
     */
    public enum TransferState{
        WAITING,
        REQUESTED,
        ACCEPTED,
        TRANSFERRING,
        FINISHED,
        CLOSED
    }

    private OutgoingFile(){
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static OutgoingFile fromUri(Uri fileUri, Context context){
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(fileUri, null, null, null, null);
            if (cursor == null) {
                Log.w(logTag,"Unable to resolve URI for uploading file - " + fileUri);
                return null;
            }

            int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
            cursor.moveToFirst();
            OutgoingFile file=new OutgoingFile();
            file.fileName=cursor.getString(nameIndex);
            file.size=cursor.getLong(sizeIndex);
            file.mimeType=context.getContentResolver().getType(fileUri);
            file.inputStream=context.getContentResolver().openInputStream(fileUri);
            file.state=TransferState.WAITING;
            // The id is taken before the size check, so a rejected file still uses up a number.
            file.id = ++nextId;
            Log.d(logTag,"New SendFile, Name: " + file.fileName + " Size: " + file.size + " Type: " + file.mimeType);
            // Sizes of zero or below are rejected after the stream has been opened, so close()
            // releases the stream before null is returned.
            if(file.size<=0){
                file.close();
                file=null;
            }
            return file;

        } catch (Exception ex) {
            Log.w(logTag,"Error while getting file data for uri: " + fileUri +" - " + ex.getMessage());
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns and exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void setState(TransferState state){
        this.state=state;
    }

    public void startUpload(UploadQueue sender){
        if(uploadTask ==null) {
            Log.d(logTag,"Uploading file " + fileName);
            uploadTask = new UploadTask(sender);
            state=TransferState.TRANSFERRING;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The stream is passed as the task parameter, and doInBackground reads it as
            // streams[0].
            uploadTask.executeOnExecutor(executor,inputStream);
            executor.shutdown();
        }
    }

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void close() {
        // cancel(false) does not interrupt the thread. The upload loop stops at its next
        // isCancelled check, between packets.
        if(uploadTask !=null && uploadTask.getStatus()!= AsyncTask.Status.FINISHED){
            uploadTask.cancel(false);
        }
        if(inputStream!=null){
            try{
                inputStream.close();
            }catch(IOException ignored){}
            inputStream=null;
            // The state becomes CLOSED only when the stream was still open and the file is not
            // FINISHED. onPostExecute sets FINISHED before calling close() so that success is
            // kept.
            if(state!=TransferState.FINISHED){
                state=TransferState.CLOSED;
            }
        }
    }

    private class UploadTask extends AsyncTask<InputStream,Void,Boolean> {
        private long bytesSent;
        private UploadQueue queue;
        public UploadTask(UploadQueue queue){
            this.queue =queue;
            bytesSent=0;
        }
        @Override
        protected Boolean doInBackground(InputStream... streams) {
            // Each pass sends the next slice at offset bytesSent. With size 10,000 and a packet
            // capacity of 4,096, the payloads are 4,096, 4,096 and 1,808.
            while(!isCancelled() && bytesSent<size){
                SendFileData packet=new SendFileData(queue.getSender().getProtocolVersion(),id,bytesSent);
                int payLoadSize = (int) Math.min(packet.getPayloadSize(), size - bytesSent);
                int read=packet.readFrom(streams[0],payLoadSize);
                // A short read means the stream ended early or failed, and the upload ends as a
                // failure.
                if(payLoadSize!=read){
                    Log.w(logTag,"Error while getting file data for upload: " + fileName +" - Aborting upload");
                    return false;
                }
                // bytesSent is advanced before the send, because the packet already carries its
                // own offset.
                bytesSent+=read;

                int maxTries=5;
                // The value 5 is passed as maxTries, and a false result ends the upload as failed.
                if(!queue.getSender().sendFileData(packet,this,maxTries)){
                    return false;
                }

            }
            // A cancelled loop exits short of size, so the task then returns false.
            return bytesSent==size;
        }

        @Override
        protected void onPostExecute(Boolean success){
            super.onPostExecute(success);
            Log.d(logTag,"Done uploading file " + fileName + " - Cancelled: " + isCancelled() + " Error: " + !success);
            // On success the state goes to FINISHED before close(). The queue then gets !success
            // as its cancelled flag and null as the error.
            if(!this.isCancelled()) {
                if(success) {
                    setState(TransferState.FINISHED);
                }
                close();
                queue.finishUpload(OutgoingFile.this,!success,null);
            }
        }
    }

    public long getSize() { return size; }

    public TransferState getState() {
        return state;
    }

    public String getMimeType() {
        return mimeType;
    }
}
