package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as its host: the manifest's application,
 * then its launcher activity. Run it with `mvn -B test -Dtest=Launcher [-DonAir="Show name"]`; the
 * optional onAir stands in for the on-air data the app's feed puts into Realm. It prints the bar's
 * texts and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {

        String onAirName = System.getProperty("onAir");
        if (onAirName != null) {
            OnAir onAir = new OnAir();
            onAir.setName(onAirName);
            Realm.getDefaultInstance().copyToRealm(onAir);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("button: " + ((TextView) activity.findViewById(R.id.listenNowButton)).getText());
        System.out.println("on air: " + ((TextView) activity.findViewById(R.id.onAirTextView)).getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
