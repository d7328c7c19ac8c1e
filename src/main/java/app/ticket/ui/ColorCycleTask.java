/*
 * Runs once per timer tick to step the stick through the fragment's color palette. It posts the
 * matching stick picture to the UI thread and sends the color to the device. Once the device has
 * dropped, it cancels its own timer. It shows the hidden bottom buttons half a second after a
 * tick.
 */
package app.ticket.ui;

import android.graphics.Color;
import android.view.View;

import java.util.TimerTask;

public class ColorCycleTask extends TimerTask
{
    public final PairingFragment fragment;

    @Override
    public void run()
    {
        // colorIndex only ever grows, so the modulo wraps it: with three colors, index 4 maps to
        // slot 1.
        int index = fragment.colorIndex % fragment.colors.length;
        if(fragment.getActivity() != null)
            fragment.getActivity().runOnUiThread(new StickImageUpdater(fragment, index));

        int red = Color.red(fragment.colors[index]);
        int green = Color.green(fragment.colors[index]);
        int blue = Color.blue(fragment.colors[index]);

        if(!fragment.device.isConnected())
        {
            fragment.colorTimer.cancel();
            fragment.colorTimer = null;
            return;
        }

        fragment.device.setColor(red, green, blue, 0);
        fragment.colorIndex++;

        if(fragment.bottomButtons.getVisibility() != View.VISIBLE)
        {
            fragment.handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    fragment.bottomButtons.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    public ColorCycleTask(PairingFragment fragment)
    {
        super();
        this.fragment = fragment;
    }
}
