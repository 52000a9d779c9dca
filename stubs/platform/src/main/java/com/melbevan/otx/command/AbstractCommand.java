// Stand-in for the platform's command base: a command runs on the service registered for its receiver type R.
package com.melbevan.otx.command;

public abstract class AbstractCommand<R, T, E extends Exception> {

    public abstract T execute(R receiver) throws E;
}
