// Stand-in for the platform's application service: runs the applications it is given and tells the APPLICATION
// listeners of the notifier when each has stopped.
package stubs.platform;

import com.melbevan.otx.services.application.AbortFailedException;
import com.melbevan.otx.services.application.NoVehicleIdApplicationStartedException;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.application.notification.ApplicationNotification;
import com.melbevan.otx.services.notifier.Notifier;
import com.melbevan.otx.services.notifier.PushNotificationType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationService {

    /** How long a simulated application runs. */
    private static final long RUN_MILLIS = 50;

    private final Notifier notifier;
    /** Each running application with the queue it was started in. */
    private final Map<Application, List<Application>> running = new LinkedHashMap<>();
    private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "application-runner");
        t.setDaemon(true);
        return t;
    });

    public ApplicationService(Notifier notifier) {
        this.notifier = notifier;
    }

    /** Starts one application; it runs, and so stops, on another thread than the caller's. */
    public void start(Application application) {
        run(List.of(application));
    }

    /** Starts the applications as one queue; they run one after the other. */
    public void startQueue(List<? extends Application> applications) throws NoVehicleIdApplicationStartedException {
        if (applications.isEmpty()) {
            throw new NoVehicleIdApplicationStartedException("No application to start");
        }
        run(List.copyOf(applications));
    }

    private void run(List<Application> queue) {
        synchronized (running) {
            queue.forEach(application -> running.put(application, queue));
        }
        runner.execute(() -> queue.forEach(application -> {
            try {
                Thread.sleep(RUN_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            stop(application);
        }));
    }

    public List<Application> getRunningApplications() {
        synchronized (running) {
            return new ArrayList<>(running.keySet());
        }
    }

    public void abort(Application application) throws AbortFailedException {
        if (!stop(application)) {
            throw new AbortFailedException(application.getProcUid() + " is not running");
        }
    }

    public void abortQueue() {
        getRunningApplications().forEach(this::stop);
    }

    /** Ends a running application and pushes APPLICATION_STOPPED; false when it was not running. */
    private boolean stop(Application application) {
        List<Application> queue;
        synchronized (running) {
            queue = running.remove(application);
        }
        if (queue != null) {
            notifier.push(PushNotificationType.APPLICATION, new ApplicationNotification(
                    ApplicationNotification.EventType.APPLICATION_STOPPED, application, queue));
        }
        return queue != null;
    }
}
