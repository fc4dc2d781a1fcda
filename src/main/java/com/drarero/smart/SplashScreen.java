/*
 * Launch router: reads the saved surname and card from the "App" preferences and picks the first
 * real screen. With a saved surname it fetches a fresh balance when ConnectionDetector reports a
 * connection, or else opens SaldoActivity with the stored saldo and lastupdate. The network result
 * lands in onCorrect, which saves and shows it, or onError, which falls back to the stored values
 * for any error code. Without a saved surname a background thread waits about two seconds and then
 * opens MyActivity, and each exit clears the task so the splash leaves the back stack.
 */
package com.drarero.smart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class SplashScreen extends ActionBarActivity implements Tarjeta.OnSaldo {


    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash_screen);


        SharedPreferences pref = getSharedPreferences
                ("App", MODE_PRIVATE);
        // Only the surname decides which branch runs; the card number is read alongside it.
        String apellido = pref.getString("apellido",null);
        String numtar = pref.getString("tarjeta",null);


        progressDialog = new ProgressDialog(this);
        if (apellido != null) {
           progressDialog.setMessage("Obteniendo información...");
           progressDialog.setCancelable(false);
           progressDialog.show();
           Tarjeta tarjeta = new Tarjeta(apellido,numtar);

           ConnectionDetector cn = new ConnectionDetector(this);
           if(cn.isConnectingToInternet()) {
               tarjeta.getTarjetaSaldo(this, this);
           }else{
               // Defaults of 0 apply when no balance was ever stored; the stored float widens back
               // to double here.
               double saldo  = pref.getFloat("saldo", 0f);
               long lastupdat =  pref.getLong("lastupdate", 0);

               tarjeta.setSaldo(saldo);
               tarjeta.setLastUpdate(lastupdat);
               Intent intent = new Intent(this, SaldoActivity.class);
               intent.putExtra("tarjeta", tarjeta);

               progressDialog.dismiss();

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
               startActivity(intent);
           }


        }else{
            Log.e("No tengo user","No");
            Thread splashThread = new Thread() {
                @Override
                public void run() {
                    // Counts 20 sleeps of 100 ms to reach 2000 ms; an interrupt ends the wait
                    // early, and finally still moves on to MyActivity.
                    int waited = 0;
                    try {
                        while(waited < 2000) {
                            sleep(100);
                            waited += 100;
                        }
                    }

                    catch (InterruptedException e) {
                        // do nothing
                    }
                    finally {
                        // Runs on the background thread, not the UI thread.
                        Intent intent = new Intent(SplashScreen.this, MyActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                }
            };
            splashThread.start();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash_screen, menu);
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
    public void onCorrect(Tarjeta tarjeta) {
        // Same persistence and handoff as MyActivity.onCorrect, refreshing the cached values used
        // by the next offline launch.
        progressDialog.dismiss();
        Intent intent = new Intent(this,SaldoActivity.class);
        intent.putExtra("tarjeta",tarjeta);

        SharedPreferences pref = getSharedPreferences
                ("App", MODE_PRIVATE);
        pref.edit().putString("apellido", tarjeta.getAppellido()).commit();
        pref.edit().putString("tarjeta", tarjeta.getNumeroTarjeta()).commit();
        pref.edit().putFloat("saldo", (float) tarjeta.getSaldo()).commit();
        pref.edit().putLong("lastupdate",  tarjeta.getLastUpdate()).commit();


        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onError(int type) {
        // Any failure, including an invalid card status, falls back to cached values instead of
        // showing an alert.
        progressDialog.dismiss();

        Log.e("Error","Error");

        SharedPreferences pref = getSharedPreferences
                ("App", MODE_PRIVATE);
        String apellido = pref.getString("apellido",null);
        String numtar = pref.getString("tarjeta",null);

        Tarjeta tarjeta = new Tarjeta(apellido,numtar);

        double saldo  = pref.getFloat("saldo", 0f);
        long lastupdat =  pref.getLong("lastupdate", 0);

        tarjeta.setSaldo(saldo);
        tarjeta.setLastUpdate(lastupdat);
        Intent intent = new Intent(this, SaldoActivity.class);
        intent.putExtra("tarjeta", tarjeta);
        progressDialog.dismiss();

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // The type switch runs after the handoff has started, and its 500 case does nothing.
        switch (type){
            case 500:
                break;
        }
    }
}
