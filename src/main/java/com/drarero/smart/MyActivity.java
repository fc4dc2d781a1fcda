/*
 * Login screen for a card balance lookup: the user types a surname and card number, and the button
 * builds a Tarjeta and asks it to fetch the balance, with this activity as the OnSaldo listener. A
 * non-cancelable progress dialog is shown before the request and dismissed in whichever of
 * onCorrect or onError answers. On success the card details and balance go into the "App"
 * preferences, which SplashScreen reads at the next launch, and SaldoActivity replaces this task.
 * On a 400–404 or 500 code an alert explains the failure and the user stays here to retry.
 */
package com.drarero.smart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

public class MyActivity extends ActionBarActivity implements View.OnClickListener, Tarjeta.OnSaldo{

    /**
     * Tag values that onClick switches on; they must stay distinct because one listener serves
     * both views.
     */
    public static final int INGRESAR = 1;
    private static final int ABOUT = 0;
    private EditText etApellido;
    private EditText etNumTarjeta;
    private FButton btnIngresar;
    private TextView textweb;
    private ImageView imgAbout;

    /**
     * Created once in onCreate and reused for every lookup; shown in onClick and dismissed by both
     * listener callbacks.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        ActionBar ab = getSupportActionBar();

        progressDialog = new ProgressDialog(this);

        // The theme must supply a support action bar, since a null from getSupportActionBar would
        // throw here.
        ab.hide();



        etApellido = (EditText) findViewById(R.id.etApellido);
        etNumTarjeta = (EditText) findViewById(R.id.etNoTarjeta);
        btnIngresar = (FButton) findViewById(R.id.btnIngresar);
        textweb = (TextView) findViewById(R.id.tvweb);

        // Tapping the web text hands the fixed address to whatever app handles ACTION_VIEW,
        // usually a browser.
        textweb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.tienda.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        // The tag, not the view id, selects the branch in onClick, so any view given this listener
        // needs an Integer tag or the cast there fails.
        btnIngresar.setTag(INGRESAR);
        btnIngresar.setOnClickListener(this);


        imgAbout = (ImageView) findViewById(R.id.imgabout);
        imgAbout.setTag(ABOUT);
        imgAbout.setOnClickListener(this);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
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
        // Unboxes the Integer tag set in onCreate; the switch has no default, so an unknown tag
        // does nothing.
        int key = (Integer) v.getTag();
        switch (key) {
            //About
            case ABOUT:
                Intent intent = new Intent(this,AboutActivity.class);
                startActivity(intent);

                break;
            //Ingresar
            case INGRESAR:
                // Non-cancelable so the user cannot start a second lookup while one is pending;
                // onCorrect or onError dismiss it.
                progressDialog.setMessage("Obteniendo información ...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Raw text is passed on as typed; getTarjetaSaldo trims and percent-encodes both
                // values when building the URL.
                String apellido = etApellido.getText().toString();
                String nutarjeta = etNumTarjeta.getText().toString();

                Tarjeta tarjeta = new Tarjeta(apellido,nutarjeta);
                // This activity is both Context and listener; the result arrives later through
                // onCorrect or onError.
                tarjeta.getTarjetaSaldo(this,this);

                break;
        }
    }

    @Override
    public void onCorrect(Tarjeta tarjeta) {
        progressDialog.dismiss();
        Intent intent = new Intent(this,SaldoActivity.class);
        // Tarjeta is Serializable, so the whole object, including saldo and lastUpdate, travels to
        // SaldoActivity.
        intent.putExtra("tarjeta",tarjeta);

        // Saving surname and card lets SplashScreen repeat the lookup at the next launch, with
        // saldo and lastupdate as its offline fallback. Saldo is narrowed to float because
        // preferences have no double type, e.g. 0.1 comes back as 0.10000000149011612.
        SharedPreferences pref = getSharedPreferences
                ("App", MODE_PRIVATE);
        pref.edit().putString("apellido", tarjeta.getAppellido()).commit();
        pref.edit().putString("tarjeta", tarjeta.getNumeroTarjeta()).commit();
        pref.edit().putFloat("saldo", (float) tarjeta.getSaldo()).commit();
        pref.edit().putLong("lastupdate",  tarjeta.getLastUpdate()).commit();


        // NEW_TASK with CLEAR_TASK removes this login screen from the back stack, so Back from the
        // balance screen exits instead of returning here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onError(int type) {
        // type is an HTTP status, or 500 when the request itself threw an exception in Tarjeta.
        Log.e("error",String.valueOf(type));
        progressDialog.dismiss();
        switch (type){

            // Statuses 400–404 are reported as a bad card number or surname; codes other than
            // these and 500 get no alert, only the log line above.
            case 400:
            case 401:
            case 402:
            case 403:
            case 404:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Alerta");
                builder.setMessage("Número de Tarjeta y/o Apellido inválido favor de revisar la información e intente de nuevo.");
                builder.setPositiveButton("ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

                break;
            // 500 covers both a server error status and a failed connection, since Tarjeta reports
            // any exception as 500.
            case 500:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Error");
                alert.setMessage("No se pudo conectar al servidor. Favor de intentar más tarde. ");
                alert.setPositiveButton("ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();

                break;
        }
    }
}
