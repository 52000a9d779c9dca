// Stand-in for the platform's command invoker: runs a command on the service registered for its receiver type.
package com.melbevan.otx.command.invoker;

import com.melbevan.otx.command.AbstractCommand;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class CommandInvoker {

    private final BundleContext context;
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "command-async");
        t.setDaemon(true);
        return t;
    });

    public CommandInvoker(BundleContext context) {
        this.context = context;
    }

    public <R, T, E extends Exception> T invoke(AbstractCommand<R, T, E> command) throws E {
        return command.execute(receiver(command));
    }

    public <R, T, E extends Exception> void invokeAsync(AbstractCommand<R, T, E> command, RequestOriginator<T> originator) {
        async.execute(() -> {
            T result;
            try {
                result = invoke(command);
            } catch (Exception e) {
                originator.onCommandExecutionError(e);
                return;
            }
            originator.onCommandExecutionSuccess(result);
        });
    }

    @SuppressWarnings("unchecked")
    private <R> R receiver(AbstractCommand<R, ?, ?> command) {
        Class<?> type = receiverType(command.getClass());
        if (type == null) {
            return null;
        }
        BundleContext current = context();
        ServiceReference<?> ref = current.getServiceReference(type.getName());
        return ref == null ? null : (R) current.getService(ref);
    }

    /** The given context, or the running framework's once the framework of the given one was stopped. */
    private BundleContext context() {
        try {
            context.getBundle();
            return context;
        } catch (IllegalStateException stale) {
            Bundle running = FrameworkUtil.getBundle(CommandInvoker.class);
            if (running == null) {
                throw stale;
            }
            return running.getBundleContext();
        }
    }

    /** The first type argument given to AbstractCommand along the superclass chain, or null. */
    private static Class<?> receiverType(Class<?> commandClass) {
        for (Class<?> c = commandClass; c != null && c != AbstractCommand.class; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == AbstractCommand.class) {
                return rawClass(((ParameterizedType) sup).getActualTypeArguments()[0]);
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof TypeVariable) {
            Class<?> bound = rawClass(((TypeVariable<?>) type).getBounds()[0]);
            return bound == Object.class ? null : bound;
        }
        return null;
    }
}
