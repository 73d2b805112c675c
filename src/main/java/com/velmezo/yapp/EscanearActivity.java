package com.velmezo.yapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.TipoTiquete;
import com.velmezo.yapp.models.Tiquete;
import com.velmezo.yapp.utils.DataAccess;
import com.velmezo.yapp.utils.OnLoadInfoEvento;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Door scanner: takes a picture of a ticket's QR with the system camera, reads the code after
 * "codigo=" and marks the ticket scanned on the server. A code that is not among this event's
 * tickets, or one already scanned, is refused at once.
 */
public class EscanearActivity extends BaseActivity implements OnLoadInfoEvento {

    private static final int REQUEST_FOTO = 1;
    private long idEvento;
    private ArrayList<Tiquete> tiquetes;
    private TextView tvResultado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escanear);
        Event evento = (Event) getIntent().getSerializableExtra("evento");
        EventoAdmin eventoAdmin = (EventoAdmin) getIntent().getSerializableExtra("eventoAdmin");
        idEvento = evento != null ? evento.getIdEvento() : eventoAdmin.getIdEvento();
        ((TextView) findViewById(R.id.esc_tv_evento)).setText(evento != null ? evento.getNombre() : "");
        tvResultado = findViewById(R.id.esc_tv_resultado);
        findViewById(R.id.esc_bt_camara).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tomarFoto();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                new DataAccess().getTiquetesEvento(idEvento, EscanearActivity.this);
            }
        }).start();
        if (savedInstanceState == null) tomarFoto();
    }

    private void tomarFoto() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_FOTO);
        } catch (ActivityNotFoundException e) {
            mostrar(getString(R.string.escaner_sin_camara));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FOTO || resultCode != RESULT_OK || data == null) return;
        String texto = leerQR((Bitmap) data.getParcelableExtra("data"));
        if (texto == null) {
            mostrar(getString(R.string.escaner_sin_qr));
            return;
        }
        int i = texto.indexOf("codigo=");
        final String codigo = (i >= 0 ? texto.substring(i + 7) : texto).trim();

        // Quick local verdict from the event's tickets (when they loaded); the server marks it.
        final ArrayList<Tiquete> lista = tiquetes;
        if (lista != null && !lista.isEmpty()) {
            Tiquete tiquete = null;
            for (Tiquete t : lista) if (codigo.equals(t.getCodigo_Encriptado())) tiquete = t;
            if (tiquete == null) {
                mostrar(getString(i >= 0 ? R.string.escaner_otro_evento : R.string.escaner_desconocida));
                return;
            }
            if (tiquete.isCanjeada()) {
                mostrar(getString(R.string.escaner_ya_escaneada));
                return;
            }
        }
        tvResultado.setText(R.string.escaner_verificando);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int resultado = new DataAccess().escanearTiquete(idEvento, codigo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((resultado == 1 || resultado == -1) && lista != null)
                            for (Tiquete t : lista) if (codigo.equals(t.getCodigo_Encriptado())) t.setCanjeada(true);
                        mostrar(getString(resultado == 1 ? R.string.escaner_ok : resultado == -1 ? R.string.escaner_ya_escaneada
                                : resultado == -2 ? R.string.escaner_otro_evento : resultado == -3 ? R.string.escaner_desconocida
                                : R.string.tienes_que_tener_conexion));
                    }
                });
            }
        }).start();
    }

    /** The QR's text, or null when the picture holds none (tried plain, then harder). */
    private String leerQR(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap imagen = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        Map<DecodeHintType, Object> harder = Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        for (Map<DecodeHintType, Object> hints : Arrays.asList(null, harder)) {
            try {
                return new QRCodeReader().decode(imagen, hints).getText();
            } catch (ReaderException e) {
                // try the next way
            }
        }
        return null;
    }

    private void mostrar(String mensaje) {
        tvResultado.setText(mensaje);
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
    }

    @Override
    public void getTiquetesEventoCallback(final ArrayList<Tiquete> lista) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tiquetes = lista;
            }
        });
    }

    @Override
    public void onLoadEvento(EventoAdmin eventoAdmin) {}

    @Override
    public void getLikesClicksImpresionesEventoCallback(int[] metricas) {}

    @Override
    public void getTipoTiquetesEventoCallback(ArrayList<TipoTiquete> tipoTiquetesEventos) {}
}
