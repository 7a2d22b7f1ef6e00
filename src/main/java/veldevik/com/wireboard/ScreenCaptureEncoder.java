/*
 * Streams the device screen to connected clients as H.264 video, keeping one shared encoder and
 * projection for every requesting client. A request from requestCapture queues the client, then
 * requestPermission launches ScreenCaptureHelperActivity once; onPermissionResult stores the
 * MediaProjection and calls requestPermission again, which now starts the encoder. startEncoder
 * sizes the encoder from the real screen size and the last requested quality, and mirrors the
 * screen into it through a virtual display. Every failure path sends an ERROR or PERMISSIONDENIED
 * event to each queued client, clears the list and releases everything. When the last client
 * leaves, the projection is released too, so the next request asks for permission again.
 */
package veldevik.com.wireboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.util.LinkedList;

@TargetApi(Build.VERSION_CODES.M)
public class ScreenCaptureEncoder 
{
	/**
	 * Each code is sent to clients as a byte in sendDeviceEvent.
	 */
	public enum CaptureStatus
	{
		ERROR(0),
		WAITINGFORPERMISSION(1),
		PERMISSIONDENIED(2),
		NOTSUPPORTED(3),
		STARTING(4);

		private final int code;

		CaptureStatus(int code) {this.code = code;}
		public int getCode() {return code;}
	};

	private MediaProjection.Callback projectionCallback = new ProjectionCallback(this);
	private VirtualDisplay.Callback displayCallback = new DisplayCallback(this);
	private int screenHeight;
	private int screenWidth;

	private boolean permissionRequested = false;
	private Context context;
	private Handler handler = new Handler();
	private MediaProjectionManager projectionManager;
	private MediaProjection mediaProjection;
	MediaCodec encoder;
	private MediaCodec.Callback encoderCallback = new EncoderCallback(this);
	private VirtualDisplay virtualDisplay;
	private Surface inputSurface;
	private boolean startPending = false;
	private int encodeQuality;
	private int bitrateQuality;
	/**
	 * One entry per client; requestCapture keeps out duplicates by comparing references.
	 */
	final LinkedList<ClientRequest> clients = new LinkedList<ClientRequest>();
	/**
	 * Holds clients whose capture ended with code 4000; only allowRestart removes them.
	 */
	private final LinkedList<ClientConnection> restartBlockedClients = new LinkedList<ClientConnection>();

	/**
	 * Holds the capture mode a client sent and whether that client is recording, which blocks
	 * encoder restarts on rotation.
	 */
	static class ClientRequest
	{
		ClientConnection client;
		byte mode;
		boolean recording;
		int sequence;
		boolean stopped;
		short flags;

		ClientRequest(ClientConnection client, byte mode)
		{
			this.client = client;
			this.mode = mode;
		}
	}

	public ScreenCaptureEncoder(Context context)
	{
		this.context = context;
	}

	/**
	 * Error codes seen in this class are 300 (encoder creation), 301 (configure or start), 350
	 * (Android version too old) and 4000 (trial time limit).
	 */
	void failCapture(int wireboardErrorCode, String errorReason)
	{
		Log.d(TAG, "CaptureRequest Failed: " + errorReason);
		for(ClientRequest client: clients) client.client.sendDeviceEvent((byte) CaptureStatus.ERROR.getCode(), wireboardErrorCode);
		// Clients ended by the trial time may not start again until they reconnect (allowRestart).
		if (wireboardErrorCode == 4000) for(ClientRequest client: clients) restartBlockedClients.add(client.client);
		clients.clear();
		shutDown();
	}

	/**
	 * Stops the encoder before the projection and display it reads from. Clearing startPending
	 * also makes a later onPermissionResult return early. Rotation passes keepProjection true so
	 * the permission dialog is not shown again.
	 */
	private void releaseResources(boolean keepProjection)
	{
		if (encoder != null)
		{
			encoder.stop(); 
			encoder.release();
			encoder = null;
		}
		if (mediaProjection != null && !keepProjection)
		{
			mediaProjection.unregisterCallback(projectionCallback);
			mediaProjection.stop();
			mediaProjection = null;
		}
		if (virtualDisplay != null) 
		{
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (inputSurface != null)
		{
			inputSurface.release();
			inputSurface = null;
		}
		startPending = false;
	}

	/**
	 * Runs twice per start: first with no projection, setting startPending and opening the helper
	 * activity; then from onPermissionResult, once the projection exists, to start the encoder.
	 * permissionRequested stops a second dialog from opening while one is already open.
	 */
	private void requestPermission()
	{
		if (mediaProjection == null) 
		{
			// wait for onActivity Result
			if (startPending) return;

			startPending = true;

			if (!permissionRequested)
			{
				permissionRequested = true;
				projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				Intent intent = new Intent(context, ScreenCaptureHelperActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);	    
			}
			return;
		}
		else if (!startPending) return; // we're already recording
		Log.d(TAG, "ready to go on");

		startPending = false;

		startEncoder();

		Log.d(TAG, "Started");
		// If startEncoder failed, failCapture has already cleared clients, so no STARTING event
		// goes out.
		for(ClientRequest client: clients) client.client.sendDeviceEvent((byte) CaptureStatus.STARTING.getCode(), 0);

		if (!WireboardApplication.isPremium()) handler.postDelayed(new OwnerTimeoutTask(this), 30000); // 30 sec allowed for trial version
	}

	private void startEncoder()
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		Point size = new Point();
		display.getRealSize(size);
		screenHeight = size.y;
		screenWidth = size.x;

		try 
		{
			// setCallback must come before configure for MediaCodec to run in asynchronous mode;
			// the callbacks run on the handler's thread.
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		} 
		catch (IOException e) 
		{
			failCapture(300, "Exception while created Encoder: " + e.getMessage());
			return;
		}

		encoder.setCallback(encoderCallback, handler);

		/* Bitrate scales with screen size and quality percentage; lower quality uses 
		 fewer frames per second and a longer key frame interval */

		int maxQuality = Math.min(100, bitrateQuality); 
		this.encodeQuality = Math.max(10, maxQuality); // make sure it's at least 10%
		// mode arrives as a signed byte, so it is capped at 100 and raised to 10 first. Example:
		// 1080x1920 at 50% gives 1080*1920*1.5*0.5 = 1,555,200 bps, with 15 fps and a key frame
		// every 4 seconds.
		int bps = (int) (screenWidth * screenHeight * 1.5F * ((float) encodeQuality / 100));
		int iframes;
		int fps;
		if (encodeQuality <= 30) 
		{
			iframes = 5;
			fps = 10;
		}	
		else if (encodeQuality <= 60) 
		{
			iframes = 4;
			fps = 15;
		}
		else if (encodeQuality <= 80) 
		{
			iframes = 3;
			fps = 24;
		}
		else
		{
			iframes = 2;
			fps = 30;
		}

		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, screenWidth, screenHeight);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bps);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframes);

		try
		{
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		}
		catch(Exception e)
		{
			failCapture(301, "Failed to configure encoder: " + e.getMessage());
			return;
		}
		Log.d(TAG, "Encoder Parameters for used quality setting " + encodeQuality + "%: Max Bitrate " +
			String.format("%.1f MBits", (float) bps / 1000000) + " FPS: " + fps + " IFrames: " + iframes + " Resolution: " + screenWidth + "x" + screenHeight);
		// The persistent surface lets the virtual display mirror the screen straight into the
		// encoder; setInputSurface must come after configure and before start.
		inputSurface = MediaCodec.createPersistentInputSurface();
		virtualDisplay = mediaProjection.createVirtualDisplay("WireboardScreenCapture",
				screenWidth, screenHeight, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, 
				inputSurface, displayCallback, null);

		encoder.setInputSurface(inputSurface);

		try
		{
			encoder.start();
		}
		catch(Exception e)
		{
			failCapture(301, "Exception while starting codec: " + e.getMessage());
			return;
		}
	}

	/**
	 * Also drops the client's request, which releases the capture when it was the last one.
	 */
	public void allowRestart(ClientConnection client)
	{
		restartBlockedClients.remove(client); 
		removeClient(client);
	}

	/**
	 * The newest request's mode sets the quality for the whole shared encoder. If a projection
	 * already exists, the client gets STARTING at once and joins the stream already running.
	 */
	public void requestCapture(ClientConnection client, byte mode)
	{
		for(ClientRequest entry: clients)
		{
			if (entry.client == client)
			{
				Log.d(TAG, "Get ScreenCapture from client which is already on the list, ignored - " + client.getClientName());
				return; // already on the list
			}
		}

		if (restartBlockedClients.contains(client) && !WireboardApplication.isPremium()) 
		{
			Log.d(TAG, "Client not allowed to restart capture yet without pro version - " + client.getClientName());
			client.sendDeviceEvent((byte) CaptureStatus.ERROR.getCode(), 4001);
			return;
		}

		Log.d(TAG, "Got ScreenCapture Request");
		this.bitrateQuality = mode;
		clients.add(new ClientRequest(client, mode));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
		{
			// failCapture reports error 350 to every queued client, not just this one, then shuts
			// down.
			failCapture(350, "ScreenCapture not supported on this Android version");
			return;
		}

		if (mediaProjection == null)
		{
			client.sendDeviceEvent((byte) CaptureStatus.WAITINGFORPERMISSION.getCode(), 0);
			requestPermission();
		}
		else client.sendDeviceEvent((byte) CaptureStatus.STARTING.getCode(), 0);
	}

	public void setClientRecording(ClientConnection client, boolean recording)
	{
		for(ClientRequest request: clients)
		{
			if (request.client == client)
			{
				Log.d(TAG, "Set client " + client.getClientName() + " to recording: " + recording);
				request.recording = recording;
				break;
			}
		}
	}

	public void onPermissionResult(boolean result, Intent data)
	{
		permissionRequested = false;
		// startPending is false when releaseResources ran while the dialog was open, so the result
		// is ignored.
		if (!startPending) return; // must have been cancelled

		if (result)
		{
			mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
		}

		if (mediaProjection != null) 
		{
			mediaProjection.registerCallback(projectionCallback, null);
			requestPermission();
		}
		else 
		{
			Log.d(TAG, "Permission denied");
			for(ClientRequest client: clients) client.client.sendDeviceEvent((byte) CaptureStatus.PERMISSIONDENIED.getCode(), 0);
			clients.clear();
			shutDown();
		}
	}

	/**
	 * The encoder is rebuilt at the new real screen size only when no client is recording;
	 * otherwise output keeps the old dimensions.
	 */
	public void onOrientationChanged()
	{
		if (encoder != null)
		{
			for(ClientRequest entry: clients)
			{
				if (entry.recording)
				{
					Log.d(TAG, "Orientation change detected, but a client is recording - keeping current format");
					return; // if a client is actively recording, keep format
				}
			}
			Log.d(TAG, "Orientation change detected, restarting encoder for new screen size");
			releaseResources(true);
			startEncoder();
		}
	}

	public void removeClient(ClientConnection client)
	{
		for(ClientRequest request: clients)
		{
			if (request.client == client)
			{
				// The break is required: continuing the for-each after remove would throw
				// ConcurrentModificationException.
				clients.remove(request);
				break;
			}
		}
		// With no clients left, the projection is released as well, so the next request shows the
		// permission dialog again.
		if (clients.isEmpty()) releaseResources(false);
	}

	public void shutDown()
	{
		releaseResources(false);
		clients.clear();
		Log.d(TAG, "ShutDown");
	}
	
	static final String TAG = ScreenCaptureEncoder.class.getName();
}
