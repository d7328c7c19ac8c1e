// The start: Robolectric is the host. It brings up the phone (Host: Bluetooth LE, Bluetooth and
// location on, permissions granted, the HTTP server stand-in, a stick nearby), launches
// IntroActivity, runs the looper until MainActivity shows the main menu, prints the texts on screen
// and saves a screenshot to target/start.png. Run it with the README's start command.
package standin;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.raltebex.txtapp.activity.IntroActivity;
import com.raltebex.txtapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.fragment.FragmentNavigator;
import app.ticket.ui.MainMenuFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.up("1.3.0");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent[] next = new Intent[1];
        assertTrue("the splash did not go on to the main screen",
                Host.waitFor(() -> (next[0] = Shadows.shadowOf(intro).getNextStartedActivity()) != null, 30000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        Host.waitFor(() -> FragmentNavigator.getCurrentFragment(main) instanceof MainMenuFragment, 10000);
        Host.run(1000);

        View screen = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        Host.texts(screen, texts);
        System.out.println("On screen: " + texts);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
