/*
 * Turns network addresses into JSON objects for reporting. A plain InetAddress becomes a host
 * name, a host address and three address-kind flags. A JGroups Address adds whatever details its
 * concrete type carries, plus its string form. fromAddressList applies fromAddress to each entry
 * in order.
 */
package com.ibm.bi.flipper.json;

import com.ibm.bi.flipper.core.GroupMember;
import com.ibm.bi.flipper.jgroups.Addressing;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.InetAddress;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.stack.IpAddress;
import org.jgroups.util.ExtendedUUID;

public class Jsonifiers {

    public static JSONObject fromInetAddress(InetAddress addr) {
        return fromInetAddress(addr, new JSONObject());
    }

    /**
     * Writes into addTo and returns that same object, so callers such as
     * FlipperModuleBuilder.describeConfiguration can merge these fields with their own.
     */
    public static JSONObject fromInetAddress(InetAddress addr, JSONObject addTo) {
        // A null address, as an unresolved InetSocketAddress gives, still yields all five keys,
        // with placeholder strings instead of booleans, so the JSON keeps the same shape.
        if (addr == null) {
            addTo.put("hostname", "notresolved");
            addTo.put("hostaddress", "notresolved");
            addTo.put("isAnyLocalAddress", "unknown");
            addTo.put("isLinkLocalAddress", "unknown");
            addTo.put("isLoopbackAddress", "unknown");
        } else {
            addTo.put("hostname", addr.getHostName());
            addTo.put("hostaddress", addr.getHostAddress());
            addTo.put("isAnyLocalAddress", addr.isAnyLocalAddress());
            addTo.put("isLinkLocalAddress", addr.isLinkLocalAddress());
            addTo.put("isLoopbackAddress", addr.isLoopbackAddress());
        }
        return addTo;
    }

    public static JSONObject fromAddress(Address addr) {
        JSONObject jaddr = new JSONObject();
        if (addr instanceof IpAddress) {
            jaddr.put("inetAddress", fromInetAddress(((IpAddress) addr).getIpAddress()));
        }
        if (addr instanceof ExtendedUUID) {
            GroupMember groupMember = Addressing.fromAddr(addr);
            // When Addressing finds no member for the address, the host and port keys are left out
            // rather than written as null.
            if (groupMember != null) {
                jaddr.put("groupMemberHost", groupMember.getHostName());
                jaddr.put("groupMemberPort", groupMember.getPort());
            }
            String logicalName = Addressing.logicalNameFromAddr(addr);
            if (logicalName != null) {
                jaddr.put("logicalName", logicalName);
            }
        }
        // toString is called without a null check, so a null address, or a null entry passed to
        // fromAddressList, throws NullPointerException here.
        jaddr.put("name", addr.toString());
        return jaddr;
    }

    public static JSONArray fromAddressList(List<Address> addresses) {
        JSONArray members = new JSONArray();
        for (Address addr : addresses) {
            members.add(fromAddress(addr));
        }
        return members;
    }
}
