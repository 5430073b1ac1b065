package com.jalsatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalsatra.activities.AuthActivity;
import com.jalsatra.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of `bash run.sh start` (not a test): launches the app from its launcher intent, prints the texts
 * on screen and saves a PNG screenshot. With -Dstart.user=NAME a user is registered and stored first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) Harness.signUp(user);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalsatra");
        Activity shown = Robolectric.buildActivity(AuthActivity.class, launcher).setup().get();
        if (shown.isFinishing()) shown = Harness.next(shown, MainActivity.class);
        Activity screen = shown;
        long end = System.currentTimeMillis() + 3000;
        Harness.waitFor("the screen to settle", () -> System.currentTimeMillis() > end);
        View root = screen.getWindow().getDecorView().getRootView();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : Harness.texts(root)) System.out.println(text);
        // Software drawing paints the auth screen's video surface opaque white (a device shows the video): left out.
        View video = root.findViewById(R.id.textureView);
        if (video != null) video.setVisibility(View.INVISIBLE);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
