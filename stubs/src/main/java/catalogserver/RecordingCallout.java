/*
 * Part of the local catalog server: a sample callout that the catalog server stand-in serves as
 * /classes/catalogserver.RecordingCallout.jar (a message's CalloutURL). The agent loads it through
 * META-INF/Callouts.properties and forwards the message's events to it; it records each event it
 * receives as a line "<event> <msgID>" appended to the file named by the system property
 * isus.callout.log (default <java.io.tmpdir>/callout-events.log).
 */
package catalogserver;

import isus.ICalloutEvents;
import isus.IMessageProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class RecordingCallout implements ICalloutEvents {

    public RecordingCallout() {
    }

    public boolean OnMessagePending(IMessageProperties msg) {
        return record("OnMessagePending", msg);
    }

    public boolean OnDownloadBegin(IMessageProperties msg) {
        return record("OnDownloadBegin", msg);
    }

    public boolean OnDownloadComplete(IMessageProperties msg) {
        return record("OnDownloadComplete", msg);
    }

    public boolean OnInstallStart(IMessageProperties msg) {
        return record("OnInstallStart", msg);
    }

    public boolean OnInstallEnd(IMessageProperties msg, int nExitCode) {
        return record("OnInstallEnd", msg);
    }

    /** The log file: system property isus.callout.log, else callout-events.log in java.io.tmpdir. */
    static File logFile() {
        String name = System.getProperty("isus.callout.log");
        if (name == null || name.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "callout-events.log");
        }
        return new File(name);
    }

    private static synchronized boolean record(String event, IMessageProperties msg) {
        String id = (msg == null) ? "" : msg.getMsgID();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile(), true), StandardCharsets.UTF_8)) {
            w.write(event + " " + id + System.lineSeparator());
            return true;
        } catch (IOException e) {
            System.err.println("RecordingCallout: cannot write " + logFile() + ": " + e.getMessage());
            return false;
        }
    }
}
