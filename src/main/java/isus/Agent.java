/*
 * Wraps one AgentEx and forwards every public method of the agent, interface-5 and profile-manager
 * contracts to it. Some methods write a trace line, and others first pass a Java-version gate. A
 * static initializer probes the running JVM once per class load by loading marker classes in order
 * and records the highest version reached. CheckVersion reads that value to decide whether message
 * display, scheduled messages, registration and user preferences may run.
 */
package isus;

import isus.shared.Tracer;
import isus.util.MessageBox;

import javax.swing.LookAndFeel;

/** * This class provides implementation of the isus.IAgent interface
 */
public class Agent implements IAgent, IAgent5, IProfileManager
{
    /**
     * Created with each Agent and never reassigned; every public method delegates to this one
     * instance.
     */
    private AgentEx m_agent = new AgentEx();
    /**
     * Set once by the static initializer to the last version constant whose step was reached; read
     * by getJavaVersion and CheckVersion.
     */
    private static String m_javaVersion;
    final static String JAVA_1_0 = "1.0";
    final static String JAVA_1_1 = "1.1";
    final static String JAVA_1_2 = "1.2";
    final static String JAVA_1_3 = "1.3";
    final static String JAVA_1_4 = "1.4";
    final static String SHUT_DOWN = "SHUT_DOWN";
 
    static
    {
        // Each step records a version and then loads a class that only a later runtime has. A
        // failed load jumps to the empty catch, so the last recorded value stays. For example, a
        // runtime without java.lang.CharSequence stops at 1.3, while one that has all four classes
        // ends at 1.4.
        try
        {
          //for version 1.0
          m_javaVersion = JAVA_1_0;
          Class.forName("java.lang.Void");
          //for version 1.1
          m_javaVersion = JAVA_1_1;
          Class.forName("java.lang.ThreadLocal");
          //for version 1.2
          m_javaVersion = JAVA_1_2;
          Class.forName("java.lang.StrictMath");
          //for version 1.3
          m_javaVersion = JAVA_1_3;
          Class.forName("java.lang.CharSequence");
          //for version 1.4
          m_javaVersion = JAVA_1_4;
        }
        catch(java.lang.Throwable e){}
    }

    /**
     * Upper-cases the GUID and, for exactly 32 characters without a leading brace, adds braces and
     * hyphens in 8-4-4-4-12 groups: 0123456789abcdef0123456789abcdef becomes
     * {01234567-89AB-CDEF-0123-456789ABCDEF}. Input that starts with { or has any other length is
     * only upper-cased, and a null argument throws NullPointerException.
     */
    static String convert2GUID(String guid)
    {
        String ucase = guid.toUpperCase();
        if( guid.startsWith("{") ) return ucase;
        if( guid.length() != 32 ) return ucase;
        return "{" + ucase.substring(0,8) + "-" + ucase.substring(8,12) +
                 "-" + ucase.substring(12,16) + "-" + ucase.substring(16,20) +
                 "-" + ucase.substring(20) + "}";
    }
    static String getJavaVersion()
    {
        return m_javaVersion;
    }

    /**
     * Returns true only when the probed version is 1.2, 1.3 or 1.4, so runtimes that stopped at
     * 1.0 or 1.1 are refused. When bDisplayError is set, a refusal shows a message box before
     * returning false.
     */
    boolean CheckVersion(boolean bDisplayError)
    {
        if( !m_javaVersion.equals(JAVA_1_2) && !m_javaVersion.equals(JAVA_1_3) &&
          !m_javaVersion.equals(JAVA_1_4) )
        {
            if( bDisplayError )
            {
                MessageBox dlg = new MessageBox("FLEXnet Connect", 1);
                dlg.setText("Currently this feature is available only when the product is run using \n" +
                            "Java 1.4 and above.");
                dlg.show();
            }
            return false;
        }
        return true;
    }

    public Agent()
    {
    }
    public IMessages GetMessages(String lpProductID) throws UpdateServiceException
    {
        return m_agent.GetMessages( lpProductID );
    }
    public boolean DisplayScheduledMessages(String prodID) throws UpdateServiceException
    {
        // Silent gate: on a refused runtime, scheduled messages are skipped and false is returned
        // without a dialog.
        if( CheckVersion(false) )
            return m_agent.DisplayScheduledMessages( prodID );
        else
            return false;
    }
    public boolean DisplayMessages(String lpProductID) throws UpdateServiceException
    {
        // Interactive gate: unlike the scheduled variant, the user sees the version message when
        // the runtime is refused.
        if( CheckVersion(true) )
            return m_agent.DisplayMessages( lpProductID );
        else
            return false;
    }
    public boolean AutoUpdate(String prodID, boolean isSilentUpdate, int showAcceptDialog)
                              throws UpdateServiceException
    {
        // No version gate; the call goes straight through.
        return m_agent.AutoUpdate( prodID, isSilentUpdate , showAcceptDialog );
    }

    public boolean AppUpdate(String prodID, int showMessagePnl) throws UpdateServiceException
    {
        return m_agent.AppUpdate( prodID, showMessagePnl );
    }

    public boolean IsConnected(String prodID)
    {
        // The result is traced with its product ID before it is returned.
        boolean bret = m_agent.IsConnected( prodID );
        Tracer.trace(this, "IsConnected(" + prodID + ") returned " + (bret ? "true" : "false"));
        return bret;
    }

    public void setProductBaseDir(String dir)
    {
        Tracer.trace(this, "setProductBaseDir(" + dir + ") called");
        m_agent.setProductBaseDir( dir );
    }
    public void Register(String prodID, String prodVersion, String baseInstallDir)
    {
        Tracer.trace(this, "Register(" + prodID + ", " + prodVersion + ", " + baseInstallDir + ") called");
        // A refused runtime skips registration silently, but the trace line above is still
        // written, so that entry alone does not show the product was registered.
        if( CheckVersion(false) )
            m_agent.Register( prodID, prodVersion, baseInstallDir );
    }
    public void SetHost(String host, String port)
    {
        Tracer.trace(this, "SetHost(" + host + ", " + port + ") called");
        m_agent.SetHost( host, port );
    }
    public void getUserPreferences(String prd_id, LookAndFeel lnf)
    {
        // On a refused runtime, this shows the version message and does nothing else.
        if( CheckVersion(true) )
            m_agent.getUserPreferences(prd_id, lnf);
    }
    public boolean HasIntervalElapsed(String prodID)
    {
        boolean bret = m_agent.HasIntervalElapsed( prodID );
        Tracer.trace(this, "HasIntervalElapsed(" + prodID + ") returned " + (bret ? "true" : "false"));
        return bret;
    }
    public void SetMessageFilter(IMessageFilter ipmf)
    {
        m_agent.SetMessageFilter( ipmf );
    }
    public void setLookAndFeel(LookAndFeel lnf)
    {
        m_agent.setLookAndFeel( lnf );
    }
    public IProfileList profileEnum(String profileName)
    {
        return m_agent.profileEnum( profileName );
    }
    public void profileSetValue(String entryName, String section, String keyName, String keyValue)
    {
        m_agent.profileSetValue( entryName, section, keyName, keyValue );
    }
    public void profileClearValue(String entryName, String section, String keyName)
    {
        m_agent.profileClearValue( entryName, section, keyName );
    }
    public void profileAdd(String entryName, String section, long entryValue)
    {
        m_agent.profileAdd( entryName, section, entryValue );
    }
    public void profileDelete(String entryName, String section)
    {
        m_agent.profileDelete( entryName, section );
    }
    public void synchProfiles(String profile_name) throws UpdateServiceException
    {
        m_agent.synchProfiles( profile_name );
    }
    public void setMsgCategoryFilter(String[] filter)
    {
        m_agent.setMsgCategoryFilter( filter );
    }
    public void setMsgTypeFilter(int filter)
    {
        m_agent.setMsgTypeFilter( filter );
    }
    public String getDatabaseDir()
    {
        return m_agent.getDatabaseDir();
    }
    public void setConfigProperties(String propName, String propValue)
    {
        m_agent.setConfigProperties( propName, propValue );
    }
    public void collectDefaultProfileData(String profile_name)
    {
        m_agent.collectDefaultProfileData( profile_name );
    }
    public void logTransaction(String key, String trans, String msg, Integer ver, Integer nID)
    {
        // Converts the numeric ID to the String overload's form: null becomes an empty string, and
        // 42 becomes "42".
        m_agent.logTransaction( key, trans, msg, ver, nID==null ? "" : nID.toString() );
    }
    public void logTransaction(String key, String trans, String msg, Integer ver, String nID)
    {
        m_agent.logTransaction( key, trans, msg, ver, nID );
    }
    public void uploadTransactionLog(String profile_name) throws UpdateServiceException
    {
        m_agent.uploadTransactionLog( profile_name );
    }
    public void collectDefaultProfileData(String profile_name, boolean bCollectDetails)
    {
        m_agent.collectDefaultProfileData( profile_name, bCollectDetails );
    }
    private static void logException(Exception e)
    {
    }

    public void setProperty(String name, String initvalue, String mode)
    {
        m_agent.setProperty( name, initvalue, mode );
    }
    public String getProperty(String name, String delimiter)
    {
        return m_agent.getProperty( name, delimiter );
    }
    public int setUserID(String uid)
    {
        return m_agent.setUserID(uid);
    }
    public String getUserID()
    {
        return m_agent.getUserID();
    }

    public void setActiveInstance(String key, String id)
    {
        m_agent.setActiveInstance(key, id);
    }
    public IInstances EnumInstances(String key)
    {
        return m_agent.EnumInstances(key);
    }
    public void RegisterEx(String prodID, String prodVersion, String baseInstallDir,
                           String instanceId)
    {
        // Unlike Register, this instance-aware variant has no version gate and no trace.
        m_agent.RegisterEx(prodID, prodVersion, baseInstallDir, instanceId);
    }

    public void UnRegister(String prodID, String instanceId)
    {
        m_agent.UnRegister(prodID, instanceId);
    }
    public boolean AutoUpdate(String prodID, boolean isSilentUpdate,
                              int showAcceptDialog, IUpdateEvents events)
                              throws UpdateServiceException
    {
        // Same as the three-argument AutoUpdate, plus an event listener passed through.
        return m_agent.AutoUpdate( prodID, isSilentUpdate , showAcceptDialog, events );
    }
    public void setCentralHome(String chome)
    {
        m_agent.setCentralHome( chome );
    }
    public String getVersion()
    {
        return m_agent.getVersion();
    }
}
