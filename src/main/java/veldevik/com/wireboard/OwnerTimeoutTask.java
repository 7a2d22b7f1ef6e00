/*
 * A Runnable posted by ScreenCaptureEncoder that ends the capture with error code 4000 when it
 * runs.
 */
package veldevik.com.wireboard;

class OwnerTimeoutTask implements Runnable
{
	final ScreenCaptureEncoder owner;
	OwnerTimeoutTask(ScreenCaptureEncoder owner)
	{
		this.owner = owner;
	}
	@Override public void run()
	{
		owner.failCapture(4000, "Trial time exceeded");
	}
}
