package com.garrafen.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.logging.Logger;

/**
 * An output stream that logs each line written to it to the logger it is given.
 */
public class StreamToLogger extends OutputStream {
    private final Logger logger;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public StreamToLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized void write(int b) {
        if (b != '\n') {
            line.write(b);
            return;
        }
        String text = line.toString(Charset.defaultCharset()).stripTrailing();
        line.reset();
        logger.info(text);
    }
}
