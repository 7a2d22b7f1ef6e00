package veldevik.com.wireboard;

import android.support.v4.content.LocalBroadcastManager;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.net.InetAddress;

/**
 * Input method that applies edits from remote clients to the focused editor and reports the
 * editor's text back. A pending selection check (syncPending) notices when the editor no longer
 * matches what the client expects, and then the full text is resent.
 */
public class BigKeyboardService extends InputMethodService 
implements KeyboardView.OnKeyboardActionListener, SessionCallbacks , ClipboardCallback, ClientListener, StateListener
{
	private int orientation;
	private Handler handler = new Handler();
	private DiscoveryServer discoveryServer;
	private ClipboardSync clipboardSync;
	KeyboardServer server;
	private WakeLockManager wakeLockManager;
	private InputView inputView;
	private int imeOptions;
	private int inputType;

	private String targetPackage = "";
	private int targetFieldId = -1;
	private int searchAttempts;

	private long lastSyncTime;

	private int expectedSelection;
	private int expectedAfterLength;
	private boolean syncPending = false;
	private boolean textReadPending;
	
	private Runnable syncTimeoutTask = new KeyboardRunnable(this);

	/**
	 * Sends a down/up pair for code. With cursorpos >= 0 the caret is first collapsed there inside
	 * one batch edit, so the key acts at the client's position. A negative cursorpos sends the key
	 * wherever the caret already is.
	 */
	private void sendKeyPress(InputConnection ic, int code, int cursorpos)
	{
		if (cursorpos >= 0)
		{
			ic.beginBatchEdit();
			ic.setSelection(cursorpos, cursorpos);
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			ic.endBatchEdit();
		}
		else 
		{
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	/**
	 * Uses the editor action from imeOptions unless IME_FLAG_NO_ENTER_ACTION is set. Falls back to
	 * a newline or a plain ENTER key when no action applies.
	 */
	private void sendEnterKey(InputConnection ic, int cursorpos, int modifiers, boolean shift)
	{
		boolean actionsupported = (imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		// Shift with bit value 2 of modifiers inverts the choice, but the inverted result can only
		// enable the action when imeOptions names one other than IME_ACTION_NONE.
		if (shift && (modifiers & 2) > 0)
		{
			Log.d(TAG, "Enter + modifier " + modifiers);
			// the modifier inverts whether the editor action is used
			actionsupported = !actionsupported && (imeOptions & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NONE;
		}
		if (actionsupported)
		{
			int imeaction = (imeOptions & EditorInfo.IME_MASK_ACTION);
			if (imeaction != EditorInfo.IME_ACTION_NONE)
			{
				ic.performEditorAction(imeaction);
				return;
			}
		}

		/* Enter does not have an editor action. In a text field, insert a newline into the textbox. 
		In this case, we need to update the cursor position on the client because line position might change.
		Otherwise send the key press. */
		if ((inputType & 0xfff) != 0)
		{
			ic.beginBatchEdit();
			// Scheduled before the commit so the selection update it causes is checked against it.
			// "\r\n" is two chars, so a caret at 5 is expected at 7. Passing -1 skips the
			// text-after length check.
			scheduleSelectionCheck(cursorpos + 2, -1);
			ic.setSelection(cursorpos, cursorpos);
			ic.commitText("\r\n", 1);
			ic.endBatchEdit();
		}
		else sendKeyPress(ic, KeyEvent.KEYCODE_ENTER, cursorpos);
	}

	/**
	 * Returns the editor text and the caret offset, reading at most 10000 chars on
	 * each side; "ab|cd" gives cursor 2 and text "abcd". Returns null while textReadPending, without
	 * a connection, or when either read fails.
	 */
	@Override
	public Endpoint getEditorText()
	{
		if (textReadPending) return null;

		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			Endpoint endpt = new Endpoint();
			CharSequence textbefore = ic.getTextBeforeCursor(10000, 0);
			CharSequence textafter = null;
			// The after-text is only read once the before-text succeeded, so a non-null textafter
			// implies a non-null textbefore.
			if (textbefore != null) textafter = ic.getTextAfterCursor(10000, 0);
			if (textafter != null)
			{
				endpt.cursor = textbefore.length(); // cursor pos			
				endpt.text = textbefore.toString() + textafter.toString();
				return endpt;
			}
		}
		return null;
	}

	/**
	 * Deletes length chars starting at position. If fewer than length remain after position, only
	 * those are deleted and then the resulting text is sent to the client. Otherwise a check expects
	 * the caret to stay at position.
	 */
	@Override
	public void deleteText(int position, int length)
	{
		if ((inputType & 0xfff) != 0)
		{
			InputConnection ic = getCurrentInputConnection();
			if (ic != null) 
			{
				ic.beginBatchEdit();

				ic.setSelection(position, position);
				CharSequence cs = ic.getTextAfterCursor(length, 0);
				if (cs != null)
				{
					int delta = 0; 
					boolean shortened = cs.length() < length;
					if (shortened) 
					{
						length = cs.length();
					}
					else
					{
						scheduleSelectionCheck(position, -1);
					}
					// delta 0 keeps everything before the caret; only the chars after it are
					// removed.
					ic.deleteSurroundingText(delta, length);
					if (shortened) syncTextToClient();
				}
				else
				{
					Log.w(TAG, "Error while removing text, forcing sync");
					syncTextToClient();
				}

				ic.endBatchEdit();
			}
		}	
	}

	/**
	 * keyCode uses the client's numbering, and unlisted codes are ignored. 13 and 122 both send
	 * BACK without moving the caret; 128 starts the home screen.
	 */
	@Override
	public void pressKey(int keyCode, int modifiers, int cursorpos, boolean shift)
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;

		// key codes as sent by the client
		switch(keyCode)
		{
		case 2: 
			sendKeyPress(ic, KeyEvent.KEYCODE_DEL, cursorpos); 
			break;
		case 3: 
			sendKeyPress(ic, KeyEvent.KEYCODE_TAB, cursorpos); 
			break;
		case 6: 
		{
			sendEnterKey(ic, cursorpos, modifiers, shift);
		} break;
		case 13:
			sendKeyPress(ic, KeyEvent.KEYCODE_BACK, -1); 
			break;
		case 18: 
			sendKeyPress(ic, KeyEvent.KEYCODE_SPACE, cursorpos); 
			break;
		case 122:
			sendKeyPress(ic, KeyEvent.KEYCODE_BACK, -1); 
			break;
		case 128:
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case 23: 
			sendKeyPress(ic, KeyEvent.KEYCODE_DPAD_LEFT, cursorpos); 
			break;
		case 24: 
			sendKeyPress(ic, KeyEvent.KEYCODE_DPAD_UP, cursorpos); 
			break;
		case 25: 
			sendKeyPress(ic, KeyEvent.KEYCODE_DPAD_RIGHT, cursorpos); 
			break;
		case 26: 
			sendKeyPress(ic, KeyEvent.KEYCODE_DPAD_DOWN, cursorpos); 
			break;
		}

	}

	/**
	 * Sends nothing when getEditorText returns null, e.g. while the editor text could not be read.
	 */
	private void syncTextToClient()
	{
		Endpoint endpt = getEditorText();
		if (endpt != null) server.broadcastText(endpt.text, endpt.cursor);
	}

	/**
	 * Clears syncPending before sending so a later selection update is not taken as answering this
	 * check.
	 */
	final void flushPendingSync()
	{
		/* If a selection check is still pending, resend the current text to the client */
		if (syncPending)
		{
			syncPending = false;
			Log.d(TAG, "Text is very likely out of sync with client, propagating current text. No SelectionUpdate received.");
			syncTextToClient();
		}
	}

	/**
	 * Only one check is outstanding: a new one cancels the previous timeout and overwrites both
	 * expectations. A negative textAfterLength disables the length test in onUpdateSelection.
	 */
	private void scheduleSelectionCheck(int expectCursor, int textAfterLength)
	{
		if (syncPending) handler.removeCallbacks(syncTimeoutTask);
		syncPending = true;
		expectedSelection = expectCursor;
		expectedAfterLength = textAfterLength;
		handler.postDelayed(syncTimeoutTask, 500); // wait max. 500 ms for onSelectionUpdate
	}

	/**
	 * Inserts text at position. length counts the inserted text plus the text after it, so
	 * inserting "xy" at 3 with length 7 expects caret 5 and 5 chars after it.
	 */
	@Override
	public void insertText(String text, int position, int length)
	{
		if ((inputType & 0xfff) != 0)
		{
			Log.d(TAG, "Add text at " + position + " Text: " + text);
			InputConnection ic = getCurrentInputConnection();
			if (ic != null) 
			{ 
				ic.beginBatchEdit();
				scheduleSelectionCheck(position + text.length(), length - text.length());
				// Collapsing the selection makes commitText insert instead of replacing a selected
				// range.
				ic.setSelection(position, position); // remove active selection in text field
				ic.commitText(text, 1);
				ic.endBatchEdit();
			}
		}
	}

	@Override
	public void copyFromClient(String plainText, String html)
	{
		clipboardSync.copyFromRemote(plainText, html);
	}

	private BroadcastReceiver broadcastReceiver = new IntentReceiver(this);

	/**
	 * When the server is not running only the three basic extras are set, so receivers must treat
	 * the address and name extras as optional.
	 */
	final void broadcastStatus()
	{
		Intent intent = new Intent("ACTION_STATUSINFO").setType("*/*");
		if (server != null && server.isRunning())
		{
			intent.putExtra("ServerRunning", true);
			intent.putExtra("ClientsConnected", server.countActiveClients());
			intent.putExtra("TCPPort", server.getPort());
			InetAddress addr = server.getActiveAddress();
			if (addr != null) intent.putExtra("ClientIP", addr);

			addr = server.getBoundAddress();
			if (addr != null) intent.putExtra("BoundIP", addr);

			String strname = server.getActiveName();
			if (strname != null) intent.putExtra("ClientPCName", strname);
			intent.putExtra("ClientOutOfDate", server.hasOutdatedClient());
		}
		else
		{
			intent.putExtra("ServerRunning", false);
			intent.putExtra("ClientsConnected", 0);
			intent.putExtra("TCPPort", 0);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onClientAdded(int sessionId, InetAddress address)
	{
		broadcastStatus();
	}

	@Override
	public void onClientUpdated(boolean attached, int clientCount, InetAddress address)
	{
		broadcastStatus();
	}

	/**
	 * Launches packageName when the focused editor belongs to another app. Any earlier field
	 * search is cancelled first. Nothing is launched without editor info, with a null editor
	 * package, or for the same package (case-insensitive).
	 */
	@Override
	public void launchApp(String packageName, int fieldId)
	{
		targetFieldId = -1;
		EditorInfo ei = getCurrentInputEditorInfo();
		if (ei != null)
		{
			if (ei.packageName == null || ei.packageName.compareToIgnoreCase(packageName) == 0) return;
		}
		else return;

		PackageManager pm = getPackageManager();
		if (pm != null)
		{
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			if (intent != null)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException anfe)
				{
					Log.w(TAG, "Failed to launch acticity for " + packageName + " - " + anfe.getMessage());
				}
				// Only a positive field ID starts a search, which onStartInput continues. It is
				// armed even if startActivity threw.
				if (fieldId > 0)
				{
					targetFieldId = fieldId;
					searchAttempts = 0;
					targetPackage = packageName;
				}
			}
			else
			{
				Log.w(TAG, "No launch intent found for " + packageName);
			} 

		}
	}



	/**
	 * Does nothing without a connection or when imeOptions holds IME_ACTION_NONE.
	 */
	@Override
	public void performEditorAction()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null) 
		{
			int imeaction = (imeOptions & EditorInfo.IME_MASK_ACTION);
			if (imeaction != EditorInfo.IME_ACTION_NONE) ic.performEditorAction(imeaction); 
		}
	}

	@Override public void onCreate()
	{
		super.onCreate();

		Log.d(TAG, "Wireboard Service started");

		Configuration config = getResources().getConfiguration();
		if (config != null) orientation = config.orientation;

		discoveryServer = new DiscoveryServer(this);
		discoveryServer.start();
		wakeLockManager = new WakeLockManager(this);
		wakeLockManager.createWakeLocks();
		clipboardSync = new ClipboardSync(this, this);
		clipboardSync.start();
		// wakeLockManager must exist first because the server constructor takes it.
		server = new KeyboardServer(this, this, wakeLockManager);
		server.addListener(this);
		server.startServer();
		try
		{
			// The two-argument IntentFilter constructor can throw for the MIME type. In that case
			// the receiver stays unregistered.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
			filter.addAction(Intent.ACTION_SEND_MULTIPLE);
			filter.addAction("ACTION_PRIVATE_NOTIFCIATION");
			filter.addAction("ACTION_REBIND_LISTENER");
			filter.addAction("ACTION_STATUSREQUEST");
			filter.addAction("ACTION_SCREENCAPTURERESULT");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
		}	
		catch(IntentFilter.MalformedMimeTypeException mftex)
		{
			Log.e(TAG, "Error LocalBroadcastManager");
		}
		this.setBackDisposition(InputMethodService.BACK_DISPOSITION_WILL_DISMISS);
		broadcastStatus();

		((WireboardApplication) getApplication()).addPendingAction(this);
	}



	/**
	 * The old view's listener is removed first so a replaced view stops receiving server updates.
	 */
	@Override public View onCreateInputView()
	{		
		if (inputView != null) server.removeListener(inputView);

		inputView = (InputView) getLayoutInflater().inflate(R.layout.input_view, null);
		inputView.onClientUpdated(false, server.countActiveClients(), null);
		server.addListener(inputView);
		return inputView;
	}


	@Override public boolean onEvaluateInputViewShown() {
		super.onEvaluateInputViewShown();
	
		return true; // always show the input view
	}


	@Override public boolean onEvaluateFullscreenMode() {
		// never use fullscreen mode
		super.onEvaluateFullscreenMode();
		return false;
	}


	/**
	 * Only a real orientation change resets the server's intents; other configuration changes are
	 * ignored.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != orientation) 
		{
			orientation = newConfig.orientation;
			if (server != null) server.onOrientationChanged();
		}
	}

	@Override public void onDestroy()
	{
		((WireboardApplication) getApplication()).removePendingAction(this);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		discoveryServer.stop();
		server.removeListener(this);
		server.shutdown();
		wakeLockManager.release();
		clipboardSync.stop();
		if (inputView != null) 
		{
			server.removeListener(inputView);
			inputView = null;
		}
		broadcastStatus();
		Log.d(TAG, "Wireboard Service stopped");
		super.onDestroy(); 
	}

	@Override public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		imeOptions = attribute.imeOptions; 
		inputType = attribute.inputType;

		// Field search: each new editor in targetPackage that is not the target gets a TAB and an
		// early return, for up to 5 attempts. The search ends on another package, a matching field
		// ID, 5 attempts, or a first editor with nonzero masked input type. It also ends when
		// there is no connection; then the session is broadcast normally.
		if (targetFieldId > 0)
		{
			if (!targetPackage.equals(attribute.packageName) || 
					((inputType & 0xfff) != 0 && 
							searchAttempts == 0) || targetFieldId == attribute.fieldId ||
							searchAttempts >= 5) 
			{
				Log.d(TAG, "End search for field ID " + targetFieldId + " got " + attribute.fieldId);
			}
			else 
			{
				Log.d(TAG, "Searching for field ID " + targetFieldId + " got " + attribute.fieldId);
				InputConnection ic = getCurrentInputConnection();
				if (ic != null) 
				{
					sendKeyPress(ic, KeyEvent.KEYCODE_TAB, -1);
					searchAttempts++;
					return; // will be called again by Android with updated package/ field ID
				}
			}
			targetFieldId = -1;
		}

		String text = "";
		int cursorpos = 0;
		// Stays true when the text cannot be read, including for a masked input type of zero.
		// getEditorText then returns null until a later onStartInput succeeds.
		textReadPending = true;
		if ((inputType & 0xfff) != 0)
		{
			InputConnection ic = getCurrentInputConnection();
			if (ic != null) 
			{
				CharSequence textbefore = ic.getTextBeforeCursor(10000, 0);
				CharSequence textafter = null;
				if (textbefore != null)	textafter = ic.getTextAfterCursor(10000, 0);
				if (textafter != null)
				{
					cursorpos = textbefore.length(); // cursor pos
					text = textbefore.toString() + textafter.toString();
					textReadPending = false;
				}
			}
		}

		// The hint is sent as null when the editor has none.
		server.broadcastSession(imeOptions, inputType, 
				(attribute.hintText != null) ? attribute.hintText.toString() : null,
						attribute.packageName, text, cursorpos, attribute.fieldId);
		Log.d(TAG,"Text: " + text +  
			" Package: " + attribute.packageName + " Cursor: " + cursorpos + " Hint: " + attribute.hintText + 
			" Input Type: " + attribute.inputType + " imeoptions: " + attribute.imeOptions + 
			"Field ID: " + attribute.fieldId);
	}

	/**
	 * While a check is pending, a collapsed caret away from expectedSelection leaves it pending
	 * and the timeout running. A non-collapsed selection passes the caret test. The length test
	 * runs only when expectedAfterLength >= 0, at most once per 1000 ms. When it is skipped or
	 * there is no connection, the check is accepted.
	 */
	@Override public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd)
	{
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
				candidatesStart, candidatesEnd);

		if (syncPending)
		{
			if (newSelStart == newSelEnd && newSelStart != expectedSelection) 
			{
				Log.d(TAG, "x Text is very likely out of sync with client. " + 
						"CurSel: " + newSelStart + " Expected: " + expectedSelection);
				return; // do not clear syncPending - wait for other (matching) selection update before propagating to client
			}

			/* Check the length after the cursor only for collapsed selections, at most once per second */
			if (newSelStart == newSelEnd && 
					expectedAfterLength >= 0 && SystemClock.uptimeMillis() > lastSyncTime + 1000)
			{
				InputConnection ic = getCurrentInputConnection();
				if (ic != null) 
				{
					CharSequence cs = ic.getTextAfterCursor(10000, 0);
					if (cs == null)
					{
						Log.w(TAG, "Can't get text after cursor in updateselection");
						return; // do not clear syncPending - wait for other (matching) selection update before propagating to client
					}
					else if (cs.length() != expectedAfterLength)
					{
						Log.d(TAG, "Text is very likely out of sync with client. " + 
								"LenAfter: " + cs.length() + " Expected: " + expectedAfterLength);
						return; // do not clear syncPending - wait for other (matching) selection update before propagating to client
					}
					else Log.d(TAG, "Textsync extended check passed. LenAfter: " + cs.length() + " Expected: " + expectedAfterLength);
					// Updated only after a passed length test, so a failed test can be retried on
					// the very next update.
					lastSyncTime = SystemClock.uptimeMillis();
				}
			}

			handler.removeCallbacks(syncTimeoutTask); // everything ok
			syncPending = false;
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) 
	{
	}

	@Override
	public void onText(CharSequence text) {
	}

	/**
	 * Any state change drops every client connection.
	 */
	@Override
	public void onStateChanged() 
	{
		if (server != null) server.disconnectAll();
	}

	/**
	 * Local clipboard changes go only to focused clients.
	 */
	@Override
	public void onClipboardChanged(String plainText, String htmlText)
	{
		server.sendToFocusedClients(plainText, htmlText);
	}
	
	static final String TAG = BigKeyboardService.class.getName();
}
