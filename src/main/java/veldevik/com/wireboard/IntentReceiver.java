/*
 * Routes broadcast intents to the owning BigKeyboardService. Shared files and shared text go to
 * the service's server for sending to the connected client. Custom actions cancel a file receive,
 * restart the server, broadcast status, or pass a screen-capture permission result. Any other
 * action is ignored.
 */
package veldevik.com.wireboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

class IntentReceiver extends BroadcastReceiver {
    final BigKeyboardService service;

    IntentReceiver(BigKeyboardService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        // Both share actions are handled only when a MIME type is present; without one the intent
        // is ignored.
        if (Intent.ACTION_SEND.equals(action)
                && type != null) {

            // The active-client check is made only for single shares.
            if(!service.server.hasActiveClients()){
                Toast.makeText(service, service.getText(R.string.app_name)+
                        " must be connected to the remote client on your PC to send this file.", Toast.LENGTH_LONG).show();
                return;
            }

            Log.d(BigKeyboardService.TAG, "Received single file, type: "+type);

            // The stream extra takes precedence, so an intent carrying both a file and text sends
            // only the file.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                OutgoingFile of = OutgoingFile.fromUri(file, service);
                if(of != null) {
                    service.server.sendFile(of);
                }else{
                    Toast.makeText(service, "Error while trying to send file", Toast.LENGTH_LONG).show();
                }
            }else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                // Text is sent together with the intent's MIME type.
                service.server.sendTextPair(intent.getStringExtra(Intent.EXTRA_TEXT), type);
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {

            Log.d(BigKeyboardService.TAG, "Received multiple files, type "+type);

            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                // Each file is converted and sent on its own; a file that cannot be opened shows a
                // toast and the loop continues.
                for (Uri file : files) {
                    OutgoingFile of = OutgoingFile.fromUri(file, service);
                    if(of != null) {
                        service.server.sendFile(of);
                    }else{
                        Toast.makeText(service, "Error while trying to send file", Toast.LENGTH_LONG).show();
                    }
                }
            }

        }else if("ACTION_PRIVATE_NOTIFCIATION".equals(action)){
            // Button_Action defaults to 0, and only the value 1 triggers a cancel.
            int buttonAction = intent.getIntExtra("Button_Action", 0);

            if(buttonAction == 1){
                Log.d(BigKeyboardService.TAG, "Received Cancel Notification Cancel Intent");
                if(service.server != null){
                    // SessionID and FileID default to 0 when absent; a false result means no
                    // matching receive was found, which is only logged.
                    if(!service.server.cancelReceive(intent.getIntExtra("SessionID", 0), intent.getIntExtra("FileID", 0))){
                        Log.w(BigKeyboardService.TAG, "SessionID for cancelling file not found");
                    }
                }
            }
        }else if("ACTION_REBIND_LISTENER".equals(action)){
            Log.d(BigKeyboardService.TAG, "Received Rebind Listener Intent");
            if(service.server != null) {
                service.server.restartServer();
            }
        }else if("ACTION_STATUSREQUEST".equals(action)){
            Log.d(BigKeyboardService.TAG, "Received StatusInfo Request");
            service.broadcastStatus();
        }else if("ACTION_SCREENCAPTURERESULT".equals(action)){
            Log.d(BigKeyboardService.TAG, "Received ScreenCaptureResult Intent");
            if(service.server != null) {
                // Success defaults to false when the extra is missing.
                service.server.onCapturePermissionResult(intent.getBooleanExtra("Success", false), intent.getParcelableExtra("ResultIntent"));
            }
        }
    }

}
