/*
 * Runs the screens against a local HTTP server that is launched once per class as a separate JVM
 * from stubs/MonederoServer.java. The server answers from a temporary CSV file, and cards rewrites
 * that file between taps. Because the server reads the file on each request, a rewrite changes the
 * very next answer. Each test checks the balance screen's text and the SharedPreferences file App,
 * where the app keeps the surname, card, balance and last update. opened waits for a screen to
 * start SaldoActivity and then builds it so its views can be read.
 */
package com.drarero.smart;

import static com.drarero.smart.AppTest.alertTitle;
import static com.drarero.smart.AppTest.await;
import static com.drarero.smart.AppTest.balanceScreen;
import static com.drarero.smart.AppTest.classOf;
import static com.drarero.smart.AppTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The jobs that talk to the card web service, against the stand-in in stubs/ on its own data. */
@RunWith(RobolectricTestRunner.class)
public class MonederoTest {

    /**
     * Static because the class-level setup and teardown methods that use it are static.
     */
    private static Path data;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempFile("monederos", ".csv");
        // Each row is card number, surname, balance, last-transaction seconds; one surname has
        // accented letters.
        cards("3003,Lopez,20.00,1700000000", "2002,De la Cruz,89.10,1705000000", "4004,Núñez,5.00,1705000000");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The source file is launched directly with the same java that runs the tests, and its
        // path is relative, so tests must run from the project root. Merged stderr lets a startup
        // error reach the line read next; that readLine blocks until the server listens.
        server = new ProcessBuilder(java, "stubs/MonederoServer.java", data.toString()).redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor lets the process exit and free the port before its data file is deleted.
        server.destroy();
        server.waitFor();
        Files.delete(data);
    }

    private static void cards(String... lines) throws Exception {
        // No trailing newline is added, and UTF-8 matches how the server reads the file, so
        // accented surnames compare equal.
        Files.write(data, String.join("\n", lines).getBytes("UTF-8"));
    }

    private static SharedPreferences prefs() {
        // The same preferences file the app writes; the test reads it back to see what was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** True once the progress dialog that a request shows is gone. */
    private static boolean answered() {
        // Also true before any dialog was shown, or when an alert has replaced the spinner as the
        // latest dialog.
        Dialog latest = ShadowDialog.getLatestDialog();
        return !(latest instanceof ProgressDialog && latest.isShowing());
    }

    /** The balance screen that activity opened, once its request has answered. */
    private static SaldoActivity opened(Activity activity) throws InterruptedException {
        // Waits up to ten seconds, then takes the intent off the queue so a later check starts
        // empty.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaldoActivity.class, classOf(intent));
        return Robolectric.buildActivity(SaldoActivity.class, intent).setup().get();
    }

    @Test
    public void logInShowsAndSavesTheBalance() throws Exception {
        // The login must find the card despite the padded surname, while the preferences keep the
        // surname exactly as typed.
        SaldoActivity saldo = opened(login(" De la Cruz ", "2002"));
        assertEquals("$89.10", text(saldo, R.id.tvSaldo));
        assertEquals("2002", text(saldo, R.id.tvTarjeta));
        assertEquals("11/01/24 19:06", text(saldo, R.id.tvUpdate));
        assertEquals(" De la Cruz ", prefs().getString("apellido", null));
        assertEquals("2002", prefs().getString("tarjeta", null));
        // The balance is stored as a float, so it must equal the float literal exactly, with zero
        // tolerance.
        assertEquals(89.10f, prefs().getFloat("saldo", 0), 0);
        assertEquals(1705000000L, prefs().getLong("lastupdate", 0));
        // Accented letters reach the service too.
        assertEquals("$5.00", text(opened(login("Núñez", "4004")), R.id.tvSaldo));
    }

    @Test
    public void unknownCardOrEmptyFieldsAlert() throws Exception {
        // One card absent from the file and one empty form; both must give Alerta and start
        // nothing.
        for (String[] entry : new String[][]{{"Lopez", "9999"}, {"", ""}}) {
            MyActivity login = login(entry[0], entry[1]);
            await(MonederoTest::answered);
            assertEquals("Alerta", alertTitle());
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void refreshShowsAndSavesTheNewBalanceAndKeepsItOnFailure() throws Exception {
        SaldoActivity saldo = balanceScreen("Lopez", "3003", 20, 1700000000L);
        // The new last-transaction seconds are 600 later than the screen's, so the update label
        // moves by ten minutes.
        cards("3003,Lopez,12.50,1700000600");
        saldo.findViewById(R.id.btnRefresh).performClick();
        await(() -> text(saldo, R.id.tvSaldo).equals("$12.50"));
        assertEquals("14/11/23 22:23", text(saldo, R.id.tvUpdate));
        assertEquals(12.5f, prefs().getFloat("saldo", 0), 0);
        assertEquals(1700000600L, prefs().getLong("lastupdate", 0));

        // Card 3003 leaves the file, so the refresh gets a 404 and the screen keeps the balance
        // and time it had.
        cards("2002,De la Cruz,89.10,1705000000");
        saldo.findViewById(R.id.btnRefresh).performClick();
        await(MonederoTest::answered);
        assertEquals("$12.50", text(saldo, R.id.tvSaldo));
        assertEquals("14/11/23 22:23", text(saldo, R.id.tvUpdate));
    }

    private static void saveCard(String apellido, String tarjeta) {
        // commit writes synchronously, so a splash built right after sees the card. Its balance
        // and seconds differ from the file's, which tells saved values from fresh ones.
        prefs().edit().putString("apellido", apellido).putString("tarjeta", tarjeta)
                .putFloat("saldo", 7.25f).putLong("lastupdate", 1690000000L).commit();
    }

    @Test
    public void changeCardForgetsItAndTheNextStartLogsIn() throws Exception {
        saveCard("Lopez", "3003");
        SaldoActivity saldo = balanceScreen("Lopez", "3003", 20, 1700000000L);
        // On the balance screen this button opens the login screen and removes the surname and
        // card from the preferences.
        saldo.findViewById(R.id.btnIngresar).performClick();
        assertEquals(MyActivity.class, classOf(shadowOf(saldo).getNextStartedActivity()));
        assertNull(prefs().getString("apellido", null));
        assertNull(prefs().getString("tarjeta", null));

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MyActivity.class, classOf(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    public void startWithSavedCardShowsAndSavesFreshValues() throws Exception {
        saveCard("Lopez", "3003");
        // For card 3003 the saved 7.25 gives way to the file's 20.00, and the new values are
        // written back.
        SaldoActivity saldo = opened(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals("$20.00", text(saldo, R.id.tvSaldo));
        assertEquals("14/11/23 22:13", text(saldo, R.id.tvUpdate));
        assertEquals(20f, prefs().getFloat("saldo", 0), 0);
        assertEquals(1700000000L, prefs().getLong("lastupdate", 0));
    }

    @Test
    public void startWithSavedCardOfflineOrRejectedShowsSavedValues() throws Exception {
        // Card 9999 is absent from the file, so the server answers 404, yet the splash still opens
        // the balance screen with the saved values.
        saveCard("Lopez", "9999");
        SaldoActivity rejected = opened(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals("$7.25", text(rejected, R.id.tvSaldo));
        assertEquals("22/07/23 04:26", text(rejected, R.id.tvUpdate));

        saveCard("Lopez", "3003");
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, ConnectionDetector reports no connection, so the splash shows
        // the saved values without asking the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SaldoActivity offline = opened(Robolectric.buildActivity(SplashScreen.class).setup().get());
        assertEquals("$7.25", text(offline, R.id.tvSaldo));
        assertEquals("3003", text(offline, R.id.tvTarjeta));
    }
}
