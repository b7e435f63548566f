/*
 * Holds the fields of one stored order alert as strings that cannot change after construction,
 * with no parsing or validation. key() chooses a single reference from the two ids.
 */
package orders;

import com.melravan.delivery.Service.DeliveryOrderAlertService;

/** One delivery order alert as it was stored for the in-app alert dialog. */
public final class OrderAlert {
    /**
     * Assigned as given, so a missing value stays null rather than becoming a default.
     */
    public final String orderId;
    public final String uniqueOrderId;
    public final String message;
    public final String store;
    public final String total;
    public final String payment;
    public final String address;
    public final String items;
    public final String customer;
    public final String phone;
    public final String receivedAt;

    public OrderAlert(String orderId, String uniqueOrderId, String message, String store, String total,
                      String payment, String address, String items, String customer, String phone,
                      String receivedAt) {
        this.orderId = orderId;
        this.uniqueOrderId = uniqueOrderId;
        this.message = message;
        this.store = store;
        this.total = total;
        this.payment = payment;
        this.address = address;
        this.items = items;
        this.customer = customer;
        this.phone = phone;
        this.receivedAt = receivedAt;
    }

    /** The order's reference: the unique order id, else the order id, else "". */
    public String key() {
        // The inner call supplies the fallback for the outer one, so the order id is only used
        // when the unique id is not.
        return DeliveryOrderAlertService.orDefault(uniqueOrderId, DeliveryOrderAlertService.orDefault(orderId, ""));
    }
}
