package tasks;

import com.melravan.delivery.Service.DeliveryOrderAlertService;

/** Kind 16: the alert service's stop timer; when it runs, the service stops its alert. */
public final class TimeoutRunnable implements Runnable {
    public final int kind;
    public final DeliveryOrderAlertService service;

    public TimeoutRunnable(int kind, DeliveryOrderAlertService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        service.stopAlert("alert_timeout");
    }
}
