/*
 * Card record holding surname, card number, balance and last-transaction time, Serializable so the
 * activities can pass it as an intent extra. getTarjetaSaldo builds a request URL from the
 * webservice string resource, configures the SSL settings of Ion's shared HTTP client and fetches
 * a JSON object asynchronously. On status 200 it writes saldo_monedero and ultima_transaccion into
 * this same instance and hands it to OnSaldo.onCorrect; any other status goes to onError with that
 * code, and an exception with 500. Trust wraps the platform's default X509 trust manager, so
 * certificate checks follow the system store.
 */
package com.drarero.smart;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.Serializable;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

public class Tarjeta implements Serializable {

    /**
     * onError receives the HTTP status, or 500 when the request ended with an exception.
     */
    public static interface OnSaldo{
        public void onCorrect(Tarjeta tarjeta);
        public void onError(int typeError);
    }

    /**
     * Fields are public and read directly as well, e.g. SaldoActivity uses lastUpdate without the
     * getter.
     */
    public String numeroTarjeta;
    public String appellido;
    public double saldo;
    /**
     * Seconds since the epoch as sent by the server; SaldoActivity multiplies by 1000 before
     * formatting.
     */
    public long lastUpdate;

    public String getNumeroTarjeta() {
        return numeroTarjeta;
    }

    public void setNumeroTarjeta(String numeroTarjeta) {
        this.numeroTarjeta = numeroTarjeta;
    }

    public String getAppellido() {
        return appellido;
    }

    public void setAppellido(String appellido) {
        this.appellido = appellido;
    }

    public double getSaldo() {
        return saldo;
    }

    public void setSaldo(double saldo) {
        this.saldo = saldo;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * saldo and lastUpdate stay 0 until a response or the setters fill them.
     */
    public Tarjeta(String appellido, String numeroTarjeta) {
        this.appellido = appellido;
        this.numeroTarjeta = numeroTarjeta;
    }


    public void getTarjetaSaldo(final Context ctx, final Tarjeta.OnSaldo listener){

        // The path is appended directly, so the resource must end with a slash; both fields must
        // be non-null for trim. A base ending in api/ with card 123 and surname Perez gives
        // ...api/monederos/123/Perez.
        String urlserver = ctx.getResources().getString(R.string.webservice);

        // Spaces are trimmed from the ends, and each part is percent-encoded, e.g. "De la Cruz" →
        // "De%20la%20Cruz".
        final String url = urlserver+"monederos/"+Uri.encode(numeroTarjeta.trim())+"/"+Uri.encode(appellido.trim());

        // Applies to Ion's process-wide default client, so the settings cover every later Ion
        // request in the app and are repeated on each call.
        try {
            // Trust's constructor can throw NoSuchAlgorithmException or KeyStoreException, caught
            // below; the client then keeps its previous SSL setup and the request still runs.
            TrustManager[] trustManagers = new TrustManager[] { new Trust() };
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            Ion.getDefault(ctx).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagers);
            Ion.getDefault(ctx).getHttpClient().getSSLSocketMiddleware().setSSLContext(sc);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Set outside the try so hostname checking is configured even when the trust setup failed.
        Ion.getDefault(ctx).getHttpClient().getSSLSocketMiddleware().setHostnameVerifier(new BrowserCompatHostnameVerifier());

        TimeZone tz = TimeZone.getDefault();

        // Logs the device zone's raw UTC offset in seconds, e.g. 3600 for UTC+1.
        Log.e("",String.valueOf(tz.getRawOffset() / 1000));

        Ion.getDefault(ctx);
        Ion.with(ctx)
                .load(url)
                .setLogging("MYlogs", Log.DEBUG)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {


                        // Any exception, such as no network, a timeout or a body that is not JSON,
                        // is reported as 500, the same code as a server 500.
                        if(e!=null){
                            listener.onError(500);
                        }else{

                            int responseCode = result.getHeaders().code();

                            if(responseCode==200){
                                Log.e("JSON",result.getResult().toString());
                                // Writes into this instance before the callback, which is why the
                                // listener receives Tarjeta.this carrying the new values.
                                saldo = result.getResult().get("saldo_monedero").getAsDouble();
                                lastUpdate = result.getResult().get("ultima_transaccion").getAsLong();
                                listener.onCorrect(Tarjeta.this);
                            }else{

                                listener.onError(responseCode);
                            }
                        }
                    }
                });
    }

    private static class Trust implements X509TrustManager {
        private final X509TrustManager delegate;

        /**
         * Takes the first X509TrustManager from the default factory initialised with a null
         * KeyStore, which selects the system's default CA store.
         */
        Trust() throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            // Without an X509 manager no chain can be checked, so construction fails rather than
            // leaving delegate null.
            if (found == null) {
                throw new KeyStoreException("No X509TrustManager available");
            }
            delegate = found;
        }

        /**
         * All three methods forward unchanged, so acceptance matches the platform default exactly.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }
}
