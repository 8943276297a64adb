/*
 * Identifies a cluster member by host name and port with value semantics. equals and hashCode both
 * use the two fields, and compareTo orders by host name and then port, so sorting and hashing
 * agree.
 */
package com.ibm.bi.flipper.core;

import java.util.Objects;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class GroupMember implements Comparable<GroupMember> {

    private final String hostName;
    private final int port;

    public GroupMember(String host, int port) {
        this.hostName = host;
        this.port = port;
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    @Override
    public int compareTo(GroupMember o) {
        // A null argument makes this member compare greater, so null sorts first.
        if (o == null) {
            return 1;
        }

        // ObjectUtils.compare puts a null host name before any non-null one. For example, ("a",
        // 9000) comes before ("b", 80), and ("a", 80) comes before ("a", 9000).
        int cmp = ObjectUtils.compare(hostName, o.hostName);

        if (cmp == 0) {
            cmp = Integer.compare(port, o.port);
        }
        return cmp;
    }

    @Override
    public String toString() {
        return String.format("%s host: %s port: %d", super.toString(), hostName, port);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GroupMember)) {
            return false;
        }
        GroupMember other = (GroupMember) o;
        return StringUtils.equals(hostName, other.hostName) && port == other.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, port);
    }

}
