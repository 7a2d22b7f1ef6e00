/*
 * Writes a file's data on a background thread. It blocks on the transfer's chunk queue and appends
 * a chunk to the output stream only if the chunk's offset equals the bytes already written. It
 * stops when the announced size is reached, the task is cancelled, or an error occurs. The boolean
 * result then decides, on the main thread, between renaming the file to its final name and asking
 * the manager to abort it.
 */
package veldevik.com.wireboard;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {

    final IncomingFile transfer;

    FileDownloadTask(IncomingFile transfer) {
        this.transfer = transfer;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        IncomingFile.DataChunk chunk;
        boolean result = false;
        while (true) {

            // Checked before each take, so a transfer whose size is already reached, such as a
            // 0-byte file, finishes without reading the queue; cancellation also yields true.
            if (isCancelled() || transfer.bytesReceived >= transfer.size) {
                // Transfer completed or cancelled
                result = true;
                break;
            }

            try {
                // Blocks until a chunk arrives; an interrupt ends the loop with a false result.
                chunk = transfer.chunkQueue.take();
            } catch (InterruptedException e) {
                break;
            }

            if (chunk.offset != transfer.bytesReceived) {
                // Shouldn't happen
                Log.e(IncomingFile.logTag, "Received file data start position differs from expected one. Aborting.");
                break;
            }

            // Write chunk
            try {
                // Writes the buffer's remaining bytes straight from its backing array, which
                // leaves the buffer's position untouched, so remaining() below still gives the
                // chunk length.
                transfer.outputStream.write(
                        chunk.data.array(),
                        chunk.data.arrayOffset() + chunk.data.position(),
                        chunk.data.remaining());
            } catch (IOException e) {
                Log.e(IncomingFile.logTag, "Exception while writing file " + transfer.fileName + " : " + e.getMessage());
                transfer.errorMessage = e.getMessage();
                break;
            }

            transfer.bytesReceived += chunk.data.remaining();
            // For example, with size 100 and chunks of 60 and 50, the second chunk brings the
            // count to 110 and ends the loop here with false.
            if (transfer.bytesReceived > transfer.size) {
                Log.e(IncomingFile.logTag, "Received more data than announced file size. Aborting.");
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (!isCancelled()) {

            if (success) {
                // All data received
                transfer.renameToFinal();
            } else {
                Log.w(IncomingFile.logTag, "Error while downloading file " + transfer.fileName + " - cancelled");
                // The stored I/O error text is added to the abort reason only when one exists.
                if (transfer.errorMessage == null || transfer.errorMessage.isEmpty()) {
                    transfer.manager.abortFile(transfer, "Write Error");
                } else {
                    transfer.manager.abortFile(transfer, "Write Error: " + transfer.errorMessage);
                }
            }
        }

    }
}
