/*
 * Drives the app's screens under Robolectric with no server listening, checking which activity
 * each screen starts and what alert it shows. The helpers are shared with MonederoTest: await
 * idles the main looper in steps until a condition holds, and alertTitle reads the newest alert
 * that isn't the progress dialog. balanceScreen starts SaldoActivity from a card passed as an
 * extra, and login fills and taps the login form. Robolectric records started activities instead
 * of launching them, so peekNextStartedActivity leaves the recorded intent in place while
 * getNextStartedActivity takes it away.
 */
package com.drarero.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** The screens, started as the manifest joins them, with no card web service running. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Ion answers on the main looper: idles it until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round first sleeps so the request thread can answer, then idles the main looper to
        // run the callbacks it posted. 200 rounds of 50 ms make the ten-second cap, and a
        // condition that already holds skips the loop.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    /** The title of the alert shown last, or null while none but the progress dialog shows. */
    static String alertTitle() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without this check the spinner a request shows
        // would count as the latest alert.
        return alert == null || alert instanceof ProgressDialog ? null : shadowOf(alert).getTitle().toString();
    }

    static SaldoActivity balanceScreen(String apellido, String tarjeta, double saldo, long lastUpdate) {
        Tarjeta card = new Tarjeta(apellido, tarjeta);
        card.setSaldo(saldo);
        card.setLastUpdate(lastUpdate);
        Intent intent = new Intent().putExtra("tarjeta", card);
        // setup runs create, start and resume, so the returned screen's views are laid out and
        // clickable.
        return Robolectric.buildActivity(SaldoActivity.class, intent).setup().get();
    }

    /** The login screen after Ingresar is tapped with these entries. */
    static MyActivity login(String apellido, String tarjeta) {
        MyActivity login = Robolectric.buildActivity(MyActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etApellido)).setText(apellido);
        ((EditText) login.findViewById(R.id.etNoTarjeta)).setText(tarjeta);
        // performClick runs the listener at once, but any request it starts answers later on the
        // main looper, so callers must await the result.
        login.findViewById(R.id.btnIngresar).performClick();
        return login;
    }

    static Class<?> classOf(Intent intent) {
        try {
            // Only explicit intents name a component; an implicit one has no component here and
            // this call fails.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class that doesn't load means the intent names something outside the app's
            // classes, reported as a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void startWithoutSavedCardOpensLoginAfterTwoSeconds() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashScreen.class, classOf(launch));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Nothing may have started 1.5 s after setup; the await that follows then gives the
        // delayed start up to ten more seconds.
        Thread.sleep(1500);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MyActivity.class, classOf(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    public void infoImageOpensAboutFromLoginAndBalance() {
        MyActivity login = Robolectric.buildActivity(MyActivity.class).setup().get();
        login.findViewById(R.id.imgabout).performClick();
        Intent about = shadowOf(login).getNextStartedActivity();
        assertEquals(AboutActivity.class, classOf(about));

        SaldoActivity saldo = balanceScreen("Lopez", "3003", 20, 1700000000L);
        saldo.findViewById(R.id.imgabout).performClick();
        about = shadowOf(saldo).getNextStartedActivity();
        assertEquals(AboutActivity.class, classOf(about));
        // A non-null result shows that the manifest declares the target, so the intent would
        // resolve on a device.
        assertNotNull(saldo.getPackageManager().resolveActivity(about, 0));

        // Building AboutActivity from the same intent checks that its layout inflates and shows.
        Activity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shown.getWindow().getDecorView().isShown());
    }

    @Test
    public void webLinkOpensShop() {
        MyActivity login = Robolectric.buildActivity(MyActivity.class).setup().get();
        login.findViewById(R.id.tvweb).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.tienda.example", web.getDataString());
    }

    @Test
    public void optionsMenusHandleSettings() {
        Activity[] screens = {
                Robolectric.buildActivity(SplashScreen.class).setup().get(),
                Robolectric.buildActivity(MyActivity.class).setup().get(),
                balanceScreen("Lopez", "3003", 20, 1700000000L)};
        for (Activity screen : screens) {
            // A PopupMenu supplies a plain empty Menu without an action bar; action_settings is
            // found only after onCreateOptionsMenu has filled it.
            Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
            assertTrue(screen.onCreateOptionsMenu(menu));
            assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        }
    }

    @Test
    public void loginWithoutServerSaysItCouldNotConnect() throws InterruptedException {
        MyActivity login = login("Lopez", "3003");
        // With no server the request fails and the progress dialog gives way to an alert, titled
        // Error rather than the Alerta that a rejected card gets.
        await(() -> alertTitle() != null);
        assertEquals("Error", alertTitle());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
