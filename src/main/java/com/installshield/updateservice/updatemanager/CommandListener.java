/*
 * Runs a loopback control listener on TCP port 7104 that keeps running until it is told to stop.
 * It binds once, then accepts one connection at a time, reads a single line and closes the
 * connection. A line equal to MSG_KILL ends the loop, closes the server socket and exits the JVM
 * with status 0; any other line is ignored and the next client is awaited. Failure to bind or
 * accept exits with status 1.
 */
package com.installshield.updateservice.updatemanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CommandListener extends Thread
{
    public static Integer iPort = new Integer( 7104 );
    public static String MSG_KILL = "IWantToKillYou";

    public CommandListener( String sNode )
    {
        // The name given becomes the thread's name.
        super( sNode );
    }

    /***********************************************************************
     *
     **********************************************************************/
    public void run()
    {
        System.out.println( "Update Manager starting." );

        boolean need_read = true;
        ServerSocket server = null;

        while ( need_read )
        {
            try
            {
                // Binding fails if another process already holds the port, which is taken to mean
                // another instance is running. Only the loopback address, where -stop connects, is
                // listened on.
                if ( server == null )
                    server = new ServerSocket( iPort.intValue(), 50, InetAddress.getByName( "127.0.0.1" ) );
            }
            catch ( IOException e )
            {
                System.err.println( "Could not listen on port: "
                                    + iPort.toString() );
                System.err.println( "Update Manager may already be running" );
                System.exit(1);
            }

            Socket clientSocket = null;
          
            try
            {
                // accept blocks until a client connects.
                clientSocket = server.accept();
            }
            catch ( IOException e )
            {
                System.err.println( "Accept failed." );
                System.exit(1);
            }

            PrintWriter out = null;
            BufferedReader in = null;

            try
            {
                out = new PrintWriter( clientSocket.getOutputStream(), true );
                in = new BufferedReader( new InputStreamReader(
                         clientSocket.getInputStream() ) );
                String inputLine, outputLine;
                StringBuffer sbInput = new StringBuffer();

                // Only the first line of each connection is examined. A connection that closes
                // without sending a line is ignored.
                if ( ( inputLine = in.readLine() ) != null )
                {
                    if ( inputLine.equals( MSG_KILL ) )
                    {
                        outputLine = "Bye.";
                        // Clearing this ends the loop once this connection has been closed.
                        need_read = false;
                    }
                }
                // The connection is closed after one line, so the next accept can proceed.
                out.close();
                in.close();
                clientSocket.close();
                out = null;
                in = null;
                clientSocket = null;
            }
            catch ( IOException e )
            {
                // An I/O error on one connection is printed, and the loop moves on to the next
                // accept.
                e.printStackTrace();
            }
        }

        try
        {
            server.close();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        server = null;

        System.out.println( "Update Manager stopped." );
        // Exits the whole JVM, not just this thread.
        System.exit( 0 );
    }
}
