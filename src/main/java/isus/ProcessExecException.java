package isus;

// Thrown by ProcessExec.executeProcess when the external process cannot be run or waited for.

public class ProcessExecException extends Exception {

    public ProcessExecException(String message){
        super(message);
    }
}
