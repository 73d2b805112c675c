/*
 * Builds a ticket cart for an event passed in the launching intent and turns it into a purchase.
 * onCreate clears local ItemCompra rows and asks the Eventos controller, with this activity as
 * listener, whether the event has ticket modules and custom fields. Through the
 * CarritoCallListener methods, modules fill the RecyclerView and quantity changes update the
 * running total, the count and one ItemCompra row per module. The buy button either opens the
 * custom-fields screen or sends the cart as a transaction, paid or free. A positive transaction id
 * leads, after an optional discount-code dialog, to RealizarCompraActivity. Flags and the cart id
 * are shared with other screens through the "YappPref" preferences.
 */
package com.velmezo.yapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.fragments.VerificarCodigoDescuentoDialog;
import com.velmezo.yapp.models.CampoPersonalizado;
import com.velmezo.yapp.models.CampoPersonalizadoParser;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.ItemCompra;
import com.velmezo.yapp.models.ModuloEvento;
import com.velmezo.yapp.models.ModuloJsonParser;
import com.velmezo.yapp.utils.CarritoCallListener;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.OnDismissListener;
import com.velmezo.yapp.utils.adapters.ModulosEventosAdapter;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarritoActivity extends BaseActivity implements CarritoCallListener, View.OnClickListener,
        OnDismissListener {

    private static final String TAG = "CarritoActivity";

    private Event evento;
    private Toolbar toolbar;
    private RecyclerView rvModulos;
    private ArrayList<ModuloEvento> moduloEventos;
    private ModulosEventosAdapter adapter;
    private ModuloJsonParser moduloJsonParser;
    private CampoPersonalizadoParser camposPersonalizadosParser;
    private ArrayList<CampoPersonalizado> camposPersonalizados;
    private ProgressBar loading;
    private LinearLayout container;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private Switch swReqFactura;
    private Switch swCodigoDescuento;
    private TextView txtTotal;
    /**
     * costoTotal is the running sum of selected ticket prices, and cantidadTotal is the number of
     * tickets. Both change only in aumentarTotal, which adds or removes one ticket per call.
     */
    private double costoTotal;
    private int cantidadTotal;
    private Button btnCompra;
    private Eventos eventos;
    private ProgressDialog progress;
    /**
     * tieneCampos is set by obtenerCamposPersonalizadosEventos. It decides whether the buy button
     * sends the user to CampoPersonalizadosActivity instead of saving a transaction.
     */
    private boolean tieneCampos;
    /**
     * idCarritoGlobal keeps the id from the last paid-save reply so that onDismiss can continue
     * the purchase once the discount dialog closes.
     */
    private long idCarritoGlobal;
    private DataBaseHelper databaseHelper;
    private Dao<ItemCompra, Integer> itemCompraDao;
    private String moneda;
    /**
     * transaction holds the fragment transaction that adds the discount dialog; it is reassigned
     * on each paid save that shows one.
     */
    private FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrito);

        if (progress != null)
            progress.dismiss();

        sharedPreferences = getSharedPreferences("YappPref",
                Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        eventos = new Eventos();
        tieneCampos = false;

        try {
            itemCompraDao = getHelper().getItemCompraDao();
            // Rows an earlier cart still holds are dropped, so this cart starts empty.
            itemCompraDao.delete(itemCompraDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        moduloJsonParser = new ModuloJsonParser();
        camposPersonalizadosParser = new CampoPersonalizadoParser();
        moduloEventos = new ArrayList<>();
        camposPersonalizados = new ArrayList<>();
        LinearLayout contentCheckBox = findViewById(R.id.content_checkbox);
        toolbar = findViewById(R.id.toolbar);
        rvModulos = findViewById(R.id.rv_modulos);
        loading = findViewById(R.id.loading);
        container = findViewById(R.id.container_ll);
        swReqFactura = findViewById(R.id.sw_req_factura);
        swCodigoDescuento = findViewById(R.id.sw_codigo_descuento);
        btnCompra = findViewById(R.id.btn_compra);
        btnCompra.setOnClickListener(this);
        txtTotal = findViewById(R.id.txt_total);
        costoTotal = 0;
        cantidadTotal = 0;
        // This linear manager refuses horizontal scrolling, so the module list only scrolls
        // vertically.
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this) {
                    @Override
                    public boolean canScrollHorizontally() {
                        return false;
                    }
                };
        rvModulos.setLayoutManager(layoutManager);


        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, the title, the currency, the adapter and both requests are
            // all skipped, and the screen stays in its loading state.
            evento = (Event) intent.getSerializableExtra(getString(R.string.evento_extra));
            if (evento != null) {
                toolbar.setTitle(evento.getNombre());
                // An idTipoMoneda of "1" gives "USD"; any other value, such as "2", gives "CRC".
                // The code is only used to label the total.
                moneda = evento.getIdTipoMoneda().equals("1") ? "USD" : "CRC";
                txtTotal.setText(getString(R.string.total_costo, moneda, "0"));
                adapter = new ModulosEventosAdapter(this, moduloEventos, evento);
                rvModulos.setAdapter(adapter);
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                // Free events hide the total and the invoice and discount switches, since there is
                // nothing to charge.
                if (evento.isEsGratis()) {
                    txtTotal.setVisibility(View.GONE);
                    contentCheckBox.setVisibility(View.GONE);
                }

                // These two requests pass this activity as listener. Module availability and
                // custom-field presence are expected back through verificarModulosEventos and
                // obtenerCamposPersonalizadosEventos.
                eventos.tieneModulosEntradas(this, String.valueOf(evento.getIdEvento()));
                eventos.tieneCamposPersonalizados(this, String.valueOf(evento.getIdEvento()));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void cargarModulos(JSONObject response) {
        if (response != null) {
            try {
                loading.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                JSONArray array = response.getJSONArray("value");
                for (int i = 0; i < array.length(); i++) {
                    moduloEventos.add(moduloJsonParser.parse(array.getJSONObject(i)));
                }
                rvModulos.getAdapter().notifyDataSetChanged();


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void aumentarTotal(double costo, boolean sumar, int nro, ModuloEvento moduloEvento) {
        if (sumar) {
            costoTotal += costo;
            cantidadTotal++;
        } else {
            costoTotal -= costo;
            cantidadTotal--;
        }
        // Rounding multiplies by 100, rounds to a long and divides back. For example, 12.345
        // becomes 1234.5, which rounds to 1235 and gives 12.35.
        double totalRedondeado = Math.round(costoTotal * 100) / 100.00;
        txtTotal.setText(getString(R.string.total_costo, moneda, CurrencyFormat.convertirAFormatoDivisa(totalRedondeado)));
        // The total is stored as a float under the total_compra key, so other screens can read the
        // amount without this activity.
        editor.putFloat(getString(R.string.total_compra), (float) totalRedondeado).apply();

        // The buy button only shows while at least one ticket is selected.
        if (cantidadTotal > 0)
            btnCompra.setVisibility(View.VISIBLE);
        else
            btnCompra.setVisibility(View.GONE);

        ItemCompra itemCompra = new ItemCompra(moduloEvento.getIdModuloEntradasEvento(), nro, "", moduloEvento);

        // The module's row is created or overwritten with the current nro while nro is above 0;
        // it is deleted when nro reaches 0.
        try {
            if (sumar || nro > 0)
                itemCompraDao.createOrUpdate(itemCompra);
            else
                itemCompraDao.delete(itemCompra);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void obtenerCamposPersonalizadosEventos(boolean tieneCampos) {
        this.tieneCampos = tieneCampos;
    }

    /**
     * Handles the reply to a paid save by reading the transaction id at creado."0". A positive id
     * continues to payment. The values -25, -21 and -6 show a missing-session message, delete
     * older transactions, or report too few tickets. Other values do nothing.
     */
    @Override
    public void callbackGuardarTransaccionBac(JSONObject response) {
        if (response != null) {
            try {
                long idTransaccion = response.getJSONObject("creado").getLong("0");
                // The id is kept before its sign is checked, so onDismiss always has the latest
                // one, even a negative code.
                idCarritoGlobal = idTransaccion;
                if (idTransaccion > 0) {
                    boolean codigoPromocionalAplicado = sharedPreferences.getBoolean("codigoPromocionalAplicado", false);

                    // The discount dialog appears only when the discount switch is on and no code
                    // has been applied in this cart yet. Otherwise the purchase continues
                    // directly.
                    if(swCodigoDescuento.isChecked() && !codigoPromocionalAplicado) {
                        VerificarCodigoDescuentoDialog dialogoDescuento = VerificarCodigoDescuentoDialog.newInstance(evento, (float) costoTotal, getString(R.string.evento_extra), idTransaccion);

                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // The dialog is added under android.R.id.content with the tag
                        // "FullScreenFragment", which onBackPressed looks up to close it.
                        transaction.add(android.R.id.content, dialogoDescuento,
                                "FullScreenFragment").commit();

                    }else {
                        cargarRealizarCompra(idTransaccion);
                    }

                } else if (idTransaccion == -25) {
                    Toast.makeText(this, R.string.sesion_no_existe, Toast.LENGTH_LONG).show();
                } else if (idTransaccion == -21) {
                    // The first dialog is closed right after it opens, and progress then points at
                    // the deleting dialog. callbackEliminarTransaccion dismisses that dialog when
                    // the delete reply arrives.
                    displayDialogLoading(getString(R.string.ya_tiene_una_transaccion));
                    progress.dismiss();
                    displayDialogLoading(getString(R.string.eliminando_transacciones_antiguas));
                    eventos.eliminarTransaccion(this, String.valueOf(evento.getIdEvento()));
                } else if (idTransaccion == -6) {
                    Toast.makeText(this, R.string.transaccion_entradas_insuficientes, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a waiting dialog and, 5000 ms later, closes it, stores the id as idCarrito and opens
     * RealizarCompraActivity with the event. onResume reads that stored id on return to delete the
     * remote cart.
     */
    private void cargarRealizarCompra(final long idTransaccion){
        displayDialogLoading(getString(R.string.waitProgressText));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
                editor.putLong("idCarrito", idTransaccion).apply();
                Intent intent = new Intent(CarritoActivity.this, RealizarCompraActivity.class);
                intent.putExtra(getString(R.string.evento_extra), evento);
                startActivity(intent);
            }
        }, 5000);
    }

    /**
     * Handles the reply to a free save; it works like callbackGuardarTransaccionBac without the
     * discount step. A positive id waits 5000 ms, stores idCarrito and opens
     * RealizarCompraActivity.
     */
    @Override
    public void callbackGuardarTransaccion(JSONObject response) {
        if (response != null) {
            try {
                final long idTransaccion = response.getJSONObject("creado").getLong("0");
                if (idTransaccion > 0) {
                    displayDialogLoading(getString(R.string.waitProgressText));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            editor.putLong("idCarrito", idTransaccion).apply();
                            Intent intent = new Intent(CarritoActivity.this, RealizarCompraActivity.class);
                            intent.putExtra(getString(R.string.evento_extra), evento);
                            startActivity(intent);
                        }
                    }, 5000);
                } else if (idTransaccion == -25) {
                    Toast.makeText(this, R.string.sesion_no_existe, Toast.LENGTH_LONG).show();
                } else if (idTransaccion == -21) {
                    displayDialogLoading(getString(R.string.ya_tiene_una_transaccion));
                    progress.dismiss();
                    displayDialogLoading(getString(R.string.eliminando_transacciones_antiguas));
                    eventos.eliminarTransaccion(this, String.valueOf(evento.getIdEvento()));
                } else if (idTransaccion == -6) {
                    Toast.makeText(this, R.string.transaccion_entradas_insuficientes, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void callbackEliminarTransaccion(JSONObject response) {
        // Closes the deleting dialog that the -21 answer left up.
        progress.dismiss();
        try {
            if (response != null) {
                int respuesta = response.getJSONObject("tiene").getInt("0");
                if (respuesta == 1) {
                    displayDialogLoading(getString(R.string.transaccion_eliminada));
                    progress.dismiss();
                    btnCompra.performClick();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verificarModulosEventos(boolean puede) {
        if (puede) {
            eventos.filtrarModulosPorEventoBac(this, String.valueOf(evento.getIdEvento()));
        }
    }


    @Override
    public void callbackEliminarCarrito(JSONObject response) {

    }

    @Override
    public void onClick(View v) {
        // Both switch states are saved before branching, so the custom-fields screen and the
        // payment screen can read them.
        if (v.getId() == R.id.btn_compra) {
            editor.putBoolean("requierefactura", swReqFactura.isChecked()).apply();
            editor.putBoolean("tieneCodigoDescuento", swCodigoDescuento.isChecked()).apply();

            if (tieneCampos) {
                Intent intent = new Intent(this, CampoPersonalizadosActivity.class);
                intent.putExtra(getString(R.string.evento_extra), evento);
                startActivity(intent);
            } else {
                List<ItemCompra> itemCompras = new ArrayList<>();
                JSONArray transaccionDetalle = new JSONArray();
                try {
                    itemCompras.addAll(itemCompraDao.queryForAll());
                    // idCantidadEntrada is never changed, so every ticket string carries 1 in its
                    // second part.
                    int idCantidadEntrada = 1;
                    for (int i = 0; i < itemCompras.size(); i++) {
                        ItemCompra itemCompra = itemCompras.get(i);
                        // Each ticket becomes its own string. For example, a row for module 7 with
                        // 2 tickets and idTipoMoneda "1" adds "7~1~1~[   ]" twice.
                        for (int j = 0; j < itemCompra.getCantidadEntradas(); j++) {
                            ModuloEvento moduloEvento = itemCompra.getModuloEvento();
                            String uuid = "[   ]";
                            // This local moneda shadows the field: it holds the raw currency type
                            // id, not the "USD" or "CRC" label.
                            String moneda = evento.getIdTipoMoneda();
                            String item = moduloEvento.getIdModuloEntradasEvento() + "~" + idCantidadEntrada + "~" + moneda + "~" + uuid;
                            transaccionDetalle.put(item);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Paid events use the Bac save, whose reply may bring up the discount dialog. Free
                // events use the plain save.
                if (!evento.isEsGratis()) {
                    eventos.guardarTransaccionBac(this, String.valueOf(evento.getIdEvento()), transaccionDetalle
                            .toString());
                } else {
                    eventos.guardarTransaccion(this, String.valueOf(evento.getIdEvento()), transaccionDetalle
                            .toString());
                }
            }
        }
    }


    /**
     * Each call creates a new non-cancelable dialog and overwrites progress, so only the most
     * recent dialog can be dismissed through the field.
     */
    public void displayDialogLoading(String message) {
        progress = new ProgressDialog(this);
        progress.setTitle("");
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * The ORMLite helper is fetched once and kept until onDestroy releases it. getHelper must run
     * before itemCompraDao is used.
     */
    private DataBaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored idCarrito above 0 means a purchase screen was opened from here. On return, that
        // remote cart is deleted and the invoice, discount and promo flags and switches are reset.
        // The stored id is not reset here, so each later resume repeats the delete while it stays
        // above 0.
        long idCarrito = sharedPreferences.getLong("idCarrito", 0);
        if (idCarrito > 0) {
            eventos.eliminarCarrito(this, String.valueOf(idCarrito));
            editor.putBoolean("requierefactura", false).apply();
            editor.putBoolean("tieneCodigoDescuento", false).apply();
            editor.putBoolean("codigoPromocionalAplicado", false).apply();
            swReqFactura.setChecked(false);
            swCodigoDescuento.setChecked(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the discount dialog if it is showing. Otherwise this screen finishes
        // and EventoActivity is reused with the event through CLEAR_TOP and SINGLE_TOP.
        Fragment f = getSupportFragmentManager().findFragmentByTag("FullScreenFragment");
        if(f!=null){
            ((DialogFragment) f).dismiss();
        }else {
            Intent intent = new Intent(this, EventoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(getString(R.string.evento_extra), evento);
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Local cart rows are removed when the screen is destroyed, as well as when a cart
            // opens. This runs before the helper that owns the DAO is released.
            itemCompraDao.delete(itemCompraDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onDismiss(VerificarCodigoDescuentoDialog dialog) {
        editor.putBoolean("codigoPromocionalAplicado", true).apply();
        cargarRealizarCompra(idCarritoGlobal);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
