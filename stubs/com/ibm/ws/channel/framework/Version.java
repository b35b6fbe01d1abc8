// Stand-in for the channel framework (CFW), outside code that no registry serves: only the
// level that the ORB's Version reports.
package com.ibm.ws.channel.framework;

public class Version
{
    public static final String versionString = "stand-in";
}
