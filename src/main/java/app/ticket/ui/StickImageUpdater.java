/*
 * Runnable posted to the UI thread; it shows stickDrawables[index] in the fragment's stick image,
 * so index must be within that array.
 */
package app.ticket.ui;

public class StickImageUpdater implements Runnable
{
    public final PairingFragment fragment;
    public final int index;

    @Override
    public void run()
    {
        fragment.stickImage.setImageResource(fragment.stickDrawables[index]);
    }

    public StickImageUpdater(PairingFragment fragment, int index)
    {
        this.fragment = fragment;
        this.index = index;
    }
}
