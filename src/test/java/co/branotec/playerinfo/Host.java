package co.branotec.playerinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.branotec.playerinfo.application.MyApplication;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** Starts the app as its launcher does and waits on the main looper for the server's replies. */
class Host {

    /**
     * Requests queued on the watched queue and not yet finished; shared by every test in the run.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    private static RequestQueue watched;

    /** Starts the launcher activity of the app's manifest, without waiting for replies. */
    static ActivityController<? extends Activity> launch() throws Exception {
        RequestQueue queue = MyApplication.getInstance().getRequestQueue();
        // One listener per queue; adding it on every launch would count each event twice.
        if (queue != watched) {
            watched = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                    pending.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                    pending.decrementAndGet();
            });
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, and setup takes it through create,
        // start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    static Activity start() throws Exception {
        Activity activity = launch().get();
        await();
        return activity;
    }

    /** Runs the main looper until no request is in flight, for ten seconds at most. */
    static void await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles at least once, so posted UI work runs even with nothing pending.
        do {
            // Volley delivers replies and finishes requests on the main looper, so only idling it
            // lets pending reach zero.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (pending.get() > 0 && System.currentTimeMillis() < end);
    }

    /** The showing dialog as "title: message", or null. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        // An appcompat id, so only AppCompat alert titles are found; other dialogs give the
        // message alone.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        // An empty title drops the prefix: "Player info saved." rather than ": Player info
        // saved.".
        return (title == null || title.length() == 0 ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
    }
}
