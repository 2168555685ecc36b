/*
 * Opens one app screen under Robolectric from its launcher entry, with the player and cache
 * services bound in-process. It then pumps the app for a fixed time before printing the screen's
 * texts and saving a screenshot. Every service is held as a single ServiceController, kept in a
 * map under its class name; the two bound ones are built up front and any other is built on its
 * first start. Each pump round delivers the pending started intents to those controllers, advances
 * the main looper clock and sleeps, so that looper posts and background threads both make
 * progress. Only after the 40 rounds are the views printed and drawn.
 */
package com.mivorio.dev601399.app628826;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command, not part of the test suite (its name does not end in Test):
 * {@code mvn -B test -Dtest=StartScreen -Dscreen=Audio358384}. It opens the named screen from its
 * launcher intent under Robolectric, where ShadowMediaPlayer prepares any track, prints the texts
 * the screen shows and writes target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        // The screen comes from -Dscreen and falls back to Audio358384.
        String screen = System.getProperty("screen", "Audio358384");
        // Every data source prepares: a 3-minute track, ready after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 100));

        // The host's services: the screen binds the player and the cache service, and every
        // intent it starts is delivered to one instance per service class.
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ServiceController<?>> services = new HashMap<>();
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioService.class.getName(), player);
        services.put(AudioCacheService.class.getName(), cache);
        // Binding to these components returns the real service's binder, so the screen talks to
        // the same instances that receive its started intents.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        // Matching on "." plus the screen name ignores the package prefix, and if several entries
        // match, the last one wins.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
        {
            if (info.activityInfo.name.endsWith("." + screen))
            {
                intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (intent == null)
        {
            throw new IllegalArgumentException("No launcher entry for screen " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the lifecycle through resume, and visible attaches the window so the decor
        // view gets laid out with a real size.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();

        // Runs the started services, background tasks and the player's preparation for a while.
        int startId = 0;
        for (int i = 0; i < 40; i++)
        {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
            {
                // A bind is recorded as a start too; those intents carry no action.
                if (started.getAction() != null)
                {
                    // Services that were not built up front are created on their first start and
                    // reused afterwards.
                    ServiceController<?> service = services.get(started.getComponent().getClassName());
                    if (service == null)
                    {
                        service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).create();
                        services.put(started.getComponent().getClassName(), service);
                    }
                    service.withIntent(started).startCommand(0, ++startId);
                }
            }
            // Each round advances the main looper's clock by 100 ms, which runs due posts such as
            // the player's 100 ms preparation, and the sleep gives background threads real time;
            // 40 rounds make about 4 seconds of each.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + ": " + activity.getTitle());
        printTexts(root);
        // The size comes from the layout done after visible; createBitmap throws on a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root when run
        // through mvn.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot target/" + screen + ".png");
    }

    private static void printTexts(View view)
    {
        // An invisible or gone view is skipped along with its whole subtree, and visible views are
        // printed depth-first in child order.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
