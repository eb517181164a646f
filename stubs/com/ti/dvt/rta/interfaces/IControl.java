/*
 * Stand-in for the analysis framework's control interface. Requests are answered through an
 * IAsyncResponse that the caller hands in.
 */
package com.ti.dvt.rta.interfaces;

import java.io.IOException;

public interface IControl {

    interface IAsyncResponse {
        void done();

        void setError(String errorMessage);

        void setResponse(Object response);

        void setResponseType(Class<?> klass);
    }

    void getPollingRate(IAsyncResponse response);

    void setPollingRate(IAsyncResponse response, int milliseconds);

    boolean hasDiagsMask(String moduleName);

    void disableLogging(IAsyncResponse response, String logger);

    void enableLogging(IAsyncResponse response, String logger);

    void getLoggingState(IAsyncResponse response, String logger);

    void getCPUSpeed(IAsyncResponse response);

    void getLogConfig(IAsyncResponse response, String module);

    String[] getLoggersModules(String loggerName);

    String getModuleLogger(String moduleName);

    void setLogConfig(IAsyncResponse response, String module, ILogConfig config);

    ILogConfig getInitialLogConfig(String moduleName);

    void resetLogger(IAsyncResponse response, String logger);

    void stop() throws Exception;

    void terminate() throws Exception;

    void close() throws IOException;
}
