package com.ti.bios.rta;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.scripting.DebugSession;
import com.ti.dvt.rta.interfaces.IControl;
import com.ti.dvt.rta.interfaces.IDataCollector;
import com.ti.dvt.rta.interfaces.IDecoder;
import com.ti.dvt.rta.interfaces.IMetaData;
import com.ti.dvt.rta.interfaces.IRTAServer;

import java.io.IOException;

import ti.targets.omf.cof.Coff;

import xdc.rta.Formatter;

/**
 *  RTAServer is the BIOS 5 implementation of the IRTAServer interface
 *  provided to the Framework.  Each object is created on first request
 *  and the same instance is returned afterwards.
 *
 */
public class RTAServer implements IRTAServer {

    ScriptingEnvironment script;
    DebugSession session;
    String sessionName;

    public RTAServer(ScriptingEnvironment script, DebugSession session,
		     String sessionName) {
	this.script = script;
	this.session = session;
	this.sessionName = sessionName;
    }

    /**
     * Each object is built on first request and cached in these fields. Later getter calls return
     * the cached instance.
     */
    private Control control = null;
    private DataCollector data = null;
    private RtaMetaData meta = null;
    private LogDecoder logDecoder = null;

    /**
     *  Creates the data collector, metadata and decoder objects and
     *  initializes the IControl interface.
     */
    public IControl getControlObject() throws IRTAServer.RtaServerException {
	if (control != null) {
	    return control;
	}

	RTAFactory.debugPrint("RTAServer creating Control object.");

	// The collector builds the decoder and metadata itself, so the next two calls only return
	// cached objects. Control needs all three to be non-null.
	getDataCollectorObject();
	getMetaDataObject();
	getDecoderObject();

	try {
	    control = new Control(logDecoder.getDecoder(), meta, data);
	    control.initialize();
	}
	catch (Exception e) {
	    RTAFactory.debugPrint("RTAServer failed to create control: " + e);
	    throw new RtaServerException(e.toString());
	}


	RTAFactory.debugPrint("RTAServer returning Control object.");
	return control;
    }

    /**
     *  Looks up the IDataCollector interface.  This interface is
     *  used to collect the data from the target.
     */
    public IDataCollector getDataCollectorObject()
	throws IRTAServer.RtaServerException {

	if (data != null) {
	    return data;
	}

	RTAFactory.debugPrint("RTAServer creating data collector object...");

	// The decoder and metadata must exist before the collector, which is handed both. Only
	// ScriptingException is wrapped here; an RtaServerException from getDecoderObject passes
	// through as is.
	try {
	    LogDecoder dec = (LogDecoder) getDecoderObject();
	    RtaMetaData meta = (RtaMetaData) getMetaDataObject();
	    data = new DataCollector(script, session, sessionName, dec, meta);
	    data.initialize();
	}
	catch (ScriptingException e) {
	    RTAFactory.debugPrint("RTAServer failed to retrieve " +
				  "DataCollector: " + e);
	    data = null;
	    throw new RtaServerException(e.toString());
	}
	RTAFactory.debugPrint("RTAServer returning DataCollector object.");

	return data;
    }

    /**
     *  Looks up the IDecoder object.  The decoder object is used to
     *  dispatch the data collected from the target to the components
     *  that require the data.
     */
    public IDecoder getDecoderObject() throws IRTAServer.RtaServerException {
	if (logDecoder != null) {
	    return logDecoder;
	}

	RTAFactory.debugPrint("RTAServer creating Decoder object...");

	// Metadata must come first, because the decoder and the Formatter setup below read meta and
	// its symbol table.
	getMetaDataObject();

	Coff coff = new Coff();
	try {
	    coff.parse(session.symbol.getSymbolFileName());
	    coff.close();
	}
	catch (IOException e) {
	    e.printStackTrace();
	    throw new RtaServerException(e.toString());
	}

	logDecoder = new LogDecoder(session, meta, coff);

	/* XDC Formatter needs symbol table and OFReader to work
	   correctly. */
	Formatter.setSymbolTable(meta.getSymbolTable());
	Formatter.setOFReader(coff);

	RTAFactory.debugPrint("RTAServer returning Decoder object.");

	return logDecoder;
    }

    /**
     *  Looks up the IMetaData interface.  This interface is used
     *  by the framework to obtain information statically defined
     *  in the target program.
     */
    public IMetaData getMetaDataObject() throws IRTAServer.RtaServerException {
	if (meta != null) {
	    return meta;
	}

	RTAFactory.debugPrint("RTAServer creating MetaData object...");
	meta = new RtaMetaData(session);
	RTAFactory.debugPrint("RTAServer returning MetaData object.");

	return meta;
    }

    /**
     * Terminates the data collector and control objects, if created.
     */
    public void terminate() throws IRTAServer.RtaServerException {
	RTAFactory.debugPrint("RTAServer.terminate called.");

	// The collector is stopped before the control object. If data.terminate throws,
	// control.terminate is not reached.
	try {
	    if (data != null) {
		data.terminate();
	    }
	    if (control != null) {
		control.terminate();
	    }
	}
	catch (Exception e) {
	    throw new RtaServerException(e.toString());
	}
    }
}
