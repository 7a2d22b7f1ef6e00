/*
 * Editor operations a session calls on its host: inserting, deleting and copying text, key
 * presses, the editor action and launching an app, plus getEditorText for reading the current
 * text.
 */
package veldevik.com.wireboard;

import android.support.annotation.Nullable;

public interface SessionCallbacks {

    void launchApp(String packageName, int fieldId);

    void insertText(String text, int position, int length);

    void copyFromClient(String plainText, String html);

    @Nullable
    Endpoint getEditorText();

    void pressKey(int keyCode, int modifiers, int cursor, boolean shift);

    void deleteText(int position, int length);

    void performEditorAction();

    /**
     * Text and cursor position returned by getEditorText, which may return null instead.
     */
    public static class Endpoint {
        String text;
        int cursor;
    }

}
