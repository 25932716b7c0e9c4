package isus;

import java.io.IOException;
import java.io.InputStream;

// Implementation for wrapping external processes. Note invocation of executeProcess
//     methods should be in a separate thread so that synchronous calls will not lock up the
//     calling thread. Every effort should be made to check for process errors through
//     getStatus and getExitCode. The process output/error streams are drained by separate
//     threads started immediately after the process has started.


public class ProcessExec implements ProcessOutputHandler{
    // status codes
    public static final int NOT_STARTED=0;
    public static final int STARTED=1;
    public static final int FINISHED=2;
    public static final int ERROR=3;

    private long processExecDelay = 500;  // can be set depending on how long the app takes to startup

    private String command = "";
    private String[] arguments = new String[0];


    private String outputDestination = null;
    private String errDestination = null;
    private ProcessOutputHandler outputHandler = null; // user supplied interface
    private String[] createdDirsAndFiles = new String[0];

    private java.lang.Process process;// the process to be run
    private ProcessStatus processStatus = new ProcessStatus();
    private final int CAPTURE_OUTPUT = 0;
    private final int CAPTURE_ERROR = 1;

    private volatile int exitCode;
    private volatile int status = NOT_STARTED;
    private int SLEEP_TIME = 5;                  // interval to sleep process (ms)
    public int PROCESSIO_BUFFERSIZE = 512;    // buffer size for process io


    public ProcessExec(String command){
        this(command,null);
    }

    public ProcessExec(String command, String[] arguments){
        this(command,arguments,null,null);
    }

    public ProcessExec(String command, String[] args, String outputDestination, String errDestination){
        int len = (args == null) ? 0 : args.length;
        int pos = 0;
        // An empty command means args[0] is the command and the rest are its arguments; args must
        // then be non-null and non-empty. For example "" with {"ls","-l"} gives command "ls" and
        // arguments {"-l"}.
        if (command.length() == 0) {
            len = args.length - 1;
            pos = 1;
            this.command = args[0];
        }
        else
            this.command = command;

        // A null args array leaves arguments as the empty array, so the process is run with the
        // command alone.
        if (args != null) {
            this.arguments = new String[len];
            System.arraycopy(args, pos, arguments, 0, len);
        }

        this.outputDestination = outputDestination;
        this.errDestination = errDestination;
    }

    public void setCommand(String command){
        this.command = command;    
    }

    public void setArguments(String[] arguments){
        this.arguments = arguments;
    }

    public void setProcessExecDelay(long msecs){
        // Negative delays are ignored and the previous value is kept.
        if (msecs >= 0)this.processExecDelay = msecs;
    }

    public String[] getCreatedDirectories(){
        return createdDirsAndFiles;
    }

    public void setProcessOutputHandler(ProcessOutputHandler poh){
        outputHandler = poh;     
    }

    //    throws a ProcessExecException if any error happens
    public void executeProcess() throws ProcessExecException{
            try {

            // exec takes the program as element 0 and its arguments after it, so {"-l"} becomes
            // {"ls","-l"}.
            String[] cmdarray = new String[arguments.length + 1];
            cmdarray[0] =command;
            System.arraycopy(arguments, 0, cmdarray, 1, arguments.length);
            
            process = Runtime.getRuntime().exec(cmdarray);

            status=STARTED;
            try {
                // This blocks for processExecDelay ms before the process is reported as started.
                // An interrupt only cuts the wait short.
                Thread.sleep(processExecDelay);
            }
            catch (InterruptedException ie) {}
            processStatus.setProcessStarted();

            // With no handler set, this class drains the streams itself, and that output is
            // discarded.
            if (outputHandler == null) outputHandler = this;

            ProcessExec.ProcessOutputThread propt = new ProcessExec.ProcessOutputThread(process.getInputStream(), CAPTURE_OUTPUT);
            ProcessExec.ProcessOutputThread permt = new ProcessExec.ProcessOutputThread(process.getErrorStream(), CAPTURE_ERROR);

            // Both streams must be read while the child runs. If a pipe buffer fills, the child
            // can block and waitFor would never return.
            propt.start();
            permt.start();

            // The joins follow waitFor so that all output has been handled before the exit code
            // and FINISHED are published.
            process.waitFor();

            propt.join();
            permt.join();

            exitCode = process.exitValue();
            status = FINISHED;
        }
        catch (Exception e) {
            // Any failure, including an interrupted waitFor, ends in ERROR, and the message is
            // rethrown as ProcessExecException.
            status=ERROR;
            throw new ProcessExecException(e.getMessage());
        }
    }

    public void destroy(){
        if(process!=null)process.destroy();
    }

    /**
     * This appends buffer to the existing list by copying into a new array, so earlier entries
     * keep their order. A null buffer changes nothing.
     */
    private synchronized void updateCreatedDirsAndFiles(String[] buffer){
        if (buffer!=null) {
            String[] tmp = createdDirsAndFiles;
            createdDirsAndFiles = new String[createdDirsAndFiles.length + buffer.length];
            System.arraycopy(tmp, 0, createdDirsAndFiles, 0, tmp.length);
            System.arraycopy(buffer, 0, createdDirsAndFiles, tmp.length, buffer.length);
        }
    }

    public synchronized boolean getProcessStarted(){
        return processStatus.getProcessStarted();
    }

    public int getExitCode(){return exitCode;}

    public int getStatus() {return status;}

    public void processOutputData(InputStream inpStream){
        readProcessStream(inpStream);
    }

    public void processErrorData(InputStream inpStream){
        readProcessStream(inpStream);
    }

    private void readProcessStream(InputStream inpStream){
        // a validation hook on the stream data could be added here

        int bytesRead=0;
        byte[] buff = new byte[PROCESSIO_BUFFERSIZE];
        try{
            // The loop runs until read returns -1 at end of stream. The bytes are read only to
            // drain the pipe, with a short pause after each chunk.
            while((bytesRead=inpStream.read(buff,0,buff.length))!=-1){
                try {
                    Thread.sleep(SLEEP_TIME);
                }
                catch (InterruptedException ie) {}
            }
        }
        catch(IOException e){}
    }

    class ProcessStatus{
        boolean processStarted=false;

        public synchronized void setProcessStarted(){
            processStarted = true;
        }

        public synchronized boolean getProcessStarted(){
            return processStarted;
        }
    }

    // inner class which processes the data from the input stream
    class ProcessOutputThread extends Thread {
        private int type=-1;
        private InputStream stream = null;

        public ProcessOutputThread(InputStream stream,int type){
            this.stream = stream;
            this.type = type;
        }

        public void run(){
            // The type given at construction decides which handler method receives the stream. Any
            // other type, or a null stream, does nothing.
            if(stream!=null && type==CAPTURE_OUTPUT){
                outputHandler.processOutputData(stream);
            }
            else if(stream!=null && type==CAPTURE_ERROR){
                outputHandler.processErrorData(stream);
            }
        }
    }

}
