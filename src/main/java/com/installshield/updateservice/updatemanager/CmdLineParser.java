/*
 * Holds one command-line flag, ui, which defaults to true.
 */
package com.installshield.updateservice.updatemanager;

public
class CmdLineParser
{
    public boolean ui = true;
}
