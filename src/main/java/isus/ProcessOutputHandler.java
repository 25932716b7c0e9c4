package isus;

import java.io.InputStream;

// Receives the output and error streams of a process started by ProcessExec.

public interface ProcessOutputHandler {

    public void processOutputData(InputStream inpStream);

    public void processErrorData(InputStream inpStream);
}
