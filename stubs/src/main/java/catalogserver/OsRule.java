/*
 * Part of the local catalog server: a stand-in for the vendor's catalog server, used for local
 * runs and tests. This is the rule class the stand-in hands out for rule sets.
 * It needs no agent type, so the agent calls its one-argument ExecuteCondition(String).
 */
package catalogserver;

public class OsRule {

    public OsRule() {
    }

    /** "os=Linux" is true iff the os.name system property equals "Linux", ignoring case. */
    public Boolean ExecuteCondition(String command) {
        if (command == null || !command.trim().toLowerCase().startsWith("os=")) {
            return Boolean.FALSE;
        }
        String wanted = command.trim().substring(3).trim();
        return Boolean.valueOf(wanted.equalsIgnoreCase(System.getProperty("os.name")));
    }
}
