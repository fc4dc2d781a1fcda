/*
 * Balance screen: shows the Tarjeta received as the "tarjeta" extra, formatted as local currency
 * along with its last transaction time, and offers refresh, change card and about actions through
 * one tag-based click handler. Refresh calls Tarjeta.getTarjetaSaldo with this activity as
 * listener; onCorrect replaces the held card, stores the new saldo and lastupdate in the "App"
 * preferences and redraws the same three views. Change card wipes those preferences and restarts
 * at MyActivity in a fresh task, so SplashScreen will not find a saved surname afterwards.
 */
package com.drarero.smart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SaldoActivity extends ActionBarActivity implements View.OnClickListener, Tarjeta.OnSaldo {

    /**
     * Tag values for the three clickable views; they differ from MyActivity's constants, so a tag
     * only has meaning within its own activity.
     */
    public static final int CAMBIAR = 0;
    public static final int ABOUT = 1;
    public static final int UPDATE = 2;
    private FButton btnCambiar;
    private TextView tvSaldo;
    private TextView tvNumTarjeta;
    private TextView tvUpdate;
    private FButton btnActualizar;
    private Tarjeta tarjeta;
    private ImageView imgAbout;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saldo);

        ActionBar ab = getSupportActionBar();

        progressDialog = new ProgressDialog(this);

        ab.hide();

        btnCambiar = (FButton) findViewById(R.id.btnIngresar);
        tvSaldo = (TextView) findViewById(R.id.tvSaldo);
        tvNumTarjeta = (TextView)findViewById(R.id.tvTarjeta);
        imgAbout = (ImageView)findViewById(R.id.imgabout);
        tvUpdate = (TextView)findViewById(R.id.tvUpdate);
        btnActualizar = (FButton) findViewById(R.id.btnRefresh);
        btnActualizar.setTag(UPDATE);
        btnActualizar.setOnClickListener(this);

        imgAbout.setTag(ABOUT);
        imgAbout.setOnClickListener(this);



        btnCambiar.setTag(CAMBIAR);
        btnCambiar.setOnClickListener(this);

       // The extra is required; each start of this activity in MyActivity and SplashScreen puts a
       // Tarjeta under "tarjeta", and without it the next line would throw.
       tarjeta = (Tarjeta) getIntent().getSerializableExtra("tarjeta");

        // Default-locale currency format, e.g. 125.5 becomes "$125.50" in a US locale.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        String saldoString = numberFormat.format(tarjeta.getSaldo());
        tvSaldo.setText(saldoString);


        Log.e("Saldo ", saldoString);
        tvNumTarjeta.setText(tarjeta.getNumeroTarjeta());

        // lastUpdate holds seconds since the epoch, so multiplying by 1000 gives the milliseconds
        // Date expects, e.g. 1400000000 becomes 1400000000000.
        Date date = new Date (tarjeta.lastUpdate * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
        // Formatted in UTC rather than the device zone, so the shown time is the server timestamp
        // read as UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sdate = dateFormat.format(date);

        tvUpdate.setText(sdate);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saldo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Same tag dispatch as MyActivity, with no default branch.
        int key = (Integer)v.getTag();
        switch (key){
            case CAMBIAR:
                SharedPreferences pref = getSharedPreferences
                        ("App", MODE_PRIVATE);

                pref.edit().remove("apellido").commit();
                pref.edit().remove("tarjeta").commit();
                // After clear() no key of the "App" file remains, so at the next launch
                // SplashScreen finds no surname and goes to the login screen.
                pref.edit().clear().commit();

                Intent intent = new Intent(this, MyActivity.class);
                // A fresh task means Back from the login screen cannot return to this balance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                break;

            case ABOUT:
                Intent intentAbout = new Intent(this,AboutActivity.class);
                startActivity(intentAbout);

                break;
            case UPDATE:
                // Non-cancelable until onCorrect or onError dismisses it, which blocks repeated
                // refresh taps.
                progressDialog.setMessage("Actualizando información ...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Re-queries with the held card; Tarjeta writes saldo and lastUpdate into that
                // same object and passes it back, so user in onCorrect is this instance.
                tarjeta.getTarjetaSaldo(this,this);
                break;
        }
    }

    @Override
    public void onCorrect(Tarjeta user) {
        progressDialog.dismiss();
        tarjeta = user;
        SharedPreferences pref = getSharedPreferences
                ("App", MODE_PRIVATE);
        // Only balance and timestamp change on refresh; the surname and card keys keep the values
        // stored when the card was first looked up.
        pref.edit().putFloat("saldo", (float) tarjeta.getSaldo()).commit();
        pref.edit().putLong("lastupdate",  tarjeta.getLastUpdate()).commit();

        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        String saldoString = numberFormat.format(tarjeta.getSaldo());
        tvSaldo.setText(saldoString);


        Log.e("Saldo ", saldoString);
        tvNumTarjeta.setText(tarjeta.getNumeroTarjeta());

        Date date = new Date(tarjeta.lastUpdate * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sdate = dateFormat.format(date);

        tvUpdate.setText(sdate);
    }

    /**
     * Errors only close the dialog; the screen keeps the previous balance and time with no
     * message.
     */
    @Override
    public void onError(int type) {  progressDialog.dismiss();
    }
}
