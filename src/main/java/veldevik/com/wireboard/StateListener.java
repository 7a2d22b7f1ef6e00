/*
 * A callback fired when some state changes; it carries no details.
 */
package veldevik.com.wireboard;

public interface StateListener
{
    void onStateChanged();
}
