/**
 * Declares the modules the toolbox needs, exports its main package, and opens the webservice
 * packages so Gson can reflect on their fields.
 */
module com.garrafen.toolbox {
    requires java.base;
    requires java.logging;
    requires java.desktop;
    requires java.sql;
    requires garrafen.proscript.java;
    requires AutoUpdater;
    requires ErrorReporter;
    requires LicenseLib;
    requires gson;
    
    exports com.garrafen.toolbox;
    opens com.garrafen.toolbox.webservice;
    opens com.garrafen.toolbox.webservice.auth;
    opens com.garrafen.toolbox.webservice.devices;
}
