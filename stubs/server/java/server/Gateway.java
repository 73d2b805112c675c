/*
 * Stand-in for the card payment gateway (billing; not part of the app), used by Buying for
 * hacerPago and hacerPagoDestacado. It never charges anything: it always declines (result -1
 * with messages) unless test code has set Gateway.paid = true. No endpoint, setting or file
 * switches it.
 */
package server;

import org.json.JSONObject;

public class Gateway {
    /** Only test code assigns this. */
    public static volatile boolean paid = false;

    /** The gateway's answer for a charge of the amount: {"result":1|-1, "msg1", "msg2"}. */
    static JSONObject cobrar(String tarjeta, String vencimiento, String cvv, double monto) throws Exception {
        if (!paid)
            return new JSONObject().put("result", -1).put("msg1", "Transacción denegada.").put("msg2", "La tarjeta fue rechazada por el emisor.");
        return new JSONObject().put("result", 1).put("msg1", "Transacción aprobada.").put("msg2", "100");
    }
}
