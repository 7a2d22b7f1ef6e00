/*
 * Receives one incoming file onto external storage. start() checks that storage is mounted,
 * creates a folder named by the app_name string, checks free space against the announced size, and
 * opens a temp file. It then runs writeTask on its own single-thread executor. Data arrives
 * through enqueueChunk into a two-slot queue. renameToFinal moves the temp file to a free name and
 * reports to ReceiveManager through onFileComplete or abortFile. close() cancels the writer and
 * deletes any temp file that is still left.
 */
package veldevik.com.wireboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IncomingFile implements Closeable {
    protected static final String logTag = IncomingFile.class.getName();
    private File baseDir;
    long size;
    private int fileId;
    String fileName;
    private String mimeType;
    private File tempFile;
    private File finalFile;

    String errorMessage;
    FileOutputStream outputStream;
    long bytesReceived;
    ReceiveManager manager;
    private long startTime;

    /**
     * A piece of received data together with the byte offset in the file where it belongs.
     */
    public static class DataChunk{
        public ByteBuffer data;
        public long offset;
        public DataChunk(ByteBuffer data,long offset){
            this.data=data;
            this.offset=offset;
        }
    }

    /**
     * Its capacity of 2 is set in the constructor, so enqueueChunk has to wait while two chunks
     * are still pending.
     */
    final LinkedBlockingQueue<DataChunk> chunkQueue;
    /**
     * writeTask is built at construction with this instance, but it only runs once start() has
     * succeeded.
     */
    @SuppressLint("StaticFieldLeak")
    AsyncTask<Void,Void,Boolean> writeTask =new FileDownloadTask(this);



    public IncomingFile(String fileName,String mimeType,int fileId,long size,ReceiveManager manager){
        chunkQueue=new LinkedBlockingQueue<>(2);
        // errorMessage starts empty, and a failed start() replaces it with the exception message.
        errorMessage="";
        bytesReceived=0;
        this.fileName=fileName;
        this.mimeType=mimeType;
        this.fileId=fileId;
        this.size=size;
        this.manager=manager;
    }

    /**
     * The stream is closed before the rename so buffered writes reach the temp file first; errors
     * on close are ignored. Setting it to null keeps close() from closing it a second time.
     */
    final void renameToFinal(){
        try {
            outputStream.close();
        }catch (IOException ignored){}
        outputStream=null;
        // Only the last path element of the remote name is kept, so "a/b/c.txt" becomes "c.txt".
        // Empty, "." and ".." are rejected because they would name the folder itself or its
        // parent.
        String name = fileName == null ? "" : new File(fileName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            manager.abortFile(this, "Invalid file name");
            return;
        }
        // Find a free file name by appending a counter
        finalFile=new File(baseDir, name);
        int i=1;
        // The counter is always applied to the original name, not to the last candidate.
        // "report.pdf" becomes "report_1.pdf", then "report_2.pdf". ".bashrc" (dot at 0) becomes
        // "1.bashrc". "README" becomes "README_1".
        while(finalFile.exists()){
            int dot=name.lastIndexOf('.');
            if(dot>0){
                finalFile=new File(baseDir, name.substring(0,dot)+ "_" + i + name.substring(dot));
            }else {
                if(dot==0){
                    finalFile=new File(baseDir, i + name);
                }else {
                    finalFile=new File(baseDir, name + "_" + i);
                }
            }
            i++;
        }
        try {
            // renameTo reports most failures by returning false rather than throwing, so both
            // paths end in abortFile.
            if (!tempFile.renameTo(finalFile)) {
                manager.abortFile(this, "Cannot rename temp file to final filename");
                return;
            }
        }catch(Exception ex){
            manager.abortFile(this, ex.getMessage());
            return;
        }
        // Clearing tempFile keeps a later close() from trying to delete the old temp path, which
        // no longer exists after the rename.
        tempFile = null;
        manager.onFileComplete(this);
    }

    public int getFileId(){
        return fileId;
    }

    /**
     * Waits in 300 ms offers until the queue has room, and swallows and retries interrupts. It
     * returns without queuing the chunk once the writer has finished or been cancelled.
     */
    public void enqueueChunk(DataChunk chunk){
        while (writeTask.getStatus() != AsyncTask.Status.FINISHED && !writeTask.isCancelled()) {
            try {
                if (!chunkQueue.offer(chunk, 300, TimeUnit.MILLISECONDS))
                    continue;
            } catch (InterruptedException ignored) {
                continue;
            }
            break;
        }
    }

    /**
     * Returns false with errorMessage set on any failure. A temp file that was already created is
     * deleted.
     */
    public boolean start(Context context){
        try {
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                throw new Exception("External storage unavailable");
            }
            baseDir = new File(Environment.getExternalStorageDirectory()  + File.separator + context.getText(R.string.app_name));
            Log.d(logTag,"Basedir: " + baseDir);
            if (!baseDir.exists() && !baseDir.mkdirs()) {
                throw(new Exception("Unable to create target directory for writing"));
            }
            // The whole announced size must fit; a size of 0 always passes.
            if(baseDir.getFreeSpace()<size){
                throw(new Exception("Not enough free space available"));
            }
            // The temp file is created in baseDir, so the later rename stays within one folder.
            tempFile = File.createTempFile("download", null, baseDir);
            if(!tempFile.canWrite()){
                throw(new Exception("Cannot write temp file"));
            }
            outputStream = new FileOutputStream(tempFile);
        }catch(Exception ex){
            errorMessage = ex.getMessage();
            Log.w(logTag,errorMessage);
            if(tempFile!=null) {
                try {
                    tempFile.delete();
                } catch (Exception ignored){}
                tempFile = null;
            }
            return false;
        }
        // The writer starts only after outputStream exists. Each file gets its own single-thread
        // executor, whose thread ends with the writer once shut down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        writeTask.executeOnExecutor(executor);
        // shutdown() accepts no more tasks but lets the submitted writer run.
        executor.shutdown();
        // ReceiveManager uses startTime to compute the average transfer speed.
        startTime=System.currentTimeMillis();
        return true;
    }

    public long getSize() {
        return size;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public void close() {
        // cancel(true) may interrupt the writer thread. The temp file is only still set here if
        // renameToFinal did not succeed.
        writeTask.cancel(true);
        if(outputStream!=null){
            try {
                outputStream.close();
            }catch (IOException ignored){}
            outputStream=null;
        }
        if(tempFile!=null){
            if(tempFile.delete()){
                Log.d(logTag,"Deleted temp file " + tempFile);
            }else {
                Log.w(logTag,"Failed to delete temp file " + tempFile);
            }
            tempFile=null;
        }
    }

    public String getFinalPath() {
        // Returns an empty string until the rename has succeeded.
        return finalFile != null ? finalFile.toString() : "";
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    public long getStartTime() { return startTime; }

    public long getPosition() {
        return bytesReceived;
    }
}
