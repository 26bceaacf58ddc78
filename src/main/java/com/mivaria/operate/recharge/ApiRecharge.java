/*
 * Places a recharge in two steps: the order fields and the common parameters are posted to the
 * order API, and only a successful, parsed answer leads to Billing.pay with the server's order id
 * and amount. A failed order reaches the caller's TheeListener from Request's main-thread
 * callback; the billing outcome is forwarded to the same listener from Billing's callback.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;

import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import billing.Billing;

/**
 * Recharge: the order is made on the operator's server, then paid through the billing service.
 */
public class ApiRecharge {

    /**
     * Created eagerly; the class keeps no state, so one instance serves every call.
     */
    private static final ApiRecharge INSTANCE = new ApiRecharge();

    public static ApiRecharge getInstance() {
        return INSTANCE;
    }

    public void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        // The amount is sent as text; a null string field goes out as an empty value, because
        // Request.params replaces null with an empty string.
        Request.post().api(ApiProvider.ORDER_URL)
                .body(OperateProvider.getInstance().getCommonParams())
                .params("game_order_id", order.gameOrderId)
                .params("product_id", order.productId)
                .params("product_name", order.productName)
                .params("amount", String.valueOf(order.amount))
                .params("extra", order.extra)
                .execute(OrderModel.class, result -> {
                    // Covers transport errors and rejected bodies alike; the code and message come
                    // from the server's JSON when it has them.
                    if (!result.success()) {
                        listener.onResult(false, result.code(), result.message());
                        return;
                    }
                    OrderModel model = result.data();
                    // Pays the amount the server returned, not order.amount.
                    Billing.pay(activity, model.orderId, model.amount,
                            (paid, code, message) -> listener.onResult(paid, code, message));
                });
    }

    public static class OrderModel implements ResponseModel {
        String orderId;
        long amount;

        @Override
        public boolean isSuccess(int responseCode, JSONObject json) {
            // Judges the whole body and ignores the HTTP status it is given.
            return new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing keys give an empty id and an amount of 0 instead of an exception.
            orderId = json.optString("order_id");
            amount = json.optLong("amount");
        }
    }
}
