/*
 * Receives changed clipboard text, with an HTML version when one exists.
 */
package veldevik.com.wireboard;

public interface ClipboardCallback {

     void onClipboardChanged(String plainText, String htmlText);
}
