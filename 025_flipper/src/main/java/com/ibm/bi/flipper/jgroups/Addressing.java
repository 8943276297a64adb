package com.ibm.bi.flipper.jgroups;

import com.ibm.bi.flipper.core.GroupMember;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.jgroups.Address;
import org.jgroups.util.ExtendedUUID;

/**
 * Reads what ChannelFactory puts into each member's address: an ExtendedUUID carrying the member's
 * base URL under "ln", and the host name and coordination (JGroups) port it can be reached at
 * under "hn" and "hp".
 */
public class Addressing {

    static final String LOGICAL_NAME = "ln";
    static final String HOST_NAME = "hn";
    static final String HOST_PORT = "hp";

    private Addressing() {}

    /**
     * Members whose address carries no host and port are left out.
     */
    public static List<GroupMember> makeMemberList(List<Address> addresses) {
        List<GroupMember> members = new ArrayList<>();
        for (Address addr : addresses) {
            GroupMember member = fromAddr(addr);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * @return the base URL of the member, or null if the address carries none
     */
    public static String logicalNameFromAddr(Address addr) {
        return value(addr, LOGICAL_NAME);
    }

    /**
     * @return host name and coordination port of the member, or null if the address carries none
     */
    public static GroupMember fromAddr(Address addr) {
        String host = value(addr, HOST_NAME);
        int port = NumberUtils.toInt(value(addr, HOST_PORT), -1);
        if (host == null || port < 0) {
            return null;
        }
        return new GroupMember(host, port);
    }

    private static String value(Address addr, String key) {
        if (!(addr instanceof ExtendedUUID)) {
            return null;
        }
        byte[] value = ((ExtendedUUID) addr).get(key);
        // decoded as LeaderInfo decodes "ln"
        return value == null ? null : new String(value);
    }
}
