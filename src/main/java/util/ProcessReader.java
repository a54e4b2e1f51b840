package util;

import dev.frs.vpn.core.ProcessOutputReader;

import java.io.InputStream;

/**
 * ProcessOutputReader under the name and listener that SocksTunnelThread uses.
 */
public class ProcessReader extends ProcessOutputReader {

    public interface ProcessListener {
        void onOutput(String output);
    }

    public ProcessReader(InputStream inputStream, ProcessListener listener) {
        super(inputStream, listener::onOutput);
    }
}
