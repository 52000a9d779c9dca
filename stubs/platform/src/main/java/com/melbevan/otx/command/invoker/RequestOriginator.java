// Stand-in for the platform's callback of an asynchronous command.
package com.melbevan.otx.command.invoker;

public interface RequestOriginator<T> {

    void onCommandExecutionSuccess(T result);

    void onCommandExecutionError(Exception e);
}
