/*
 * Stand-in for the analysis framework's server interface: the plug-in's source of its control,
 * data collector, decoder and metadata objects.
 */
package com.ti.dvt.rta.interfaces;

public interface IRTAServer {

    IControl getControlObject() throws RtaServerException;

    IDataCollector getDataCollectorObject() throws RtaServerException;

    IDecoder getDecoderObject() throws RtaServerException;

    IMetaData getMetaDataObject() throws RtaServerException;

    void terminate() throws RtaServerException;

    class RtaServerException extends Exception {
        private static final long serialVersionUID = 1L;

        public RtaServerException(String message) {
            super(message);
        }
    }
}
