package com.ibm.bi.flipper.jgroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.Membership;
import org.jgroups.stack.MembershipChangePolicy;
import org.jgroups.util.ExtendedUUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Policy to always prefer CM in the list of members.  Put any member that has it first in the list of members.  Do this
 * for all the membership policies that we have. 
 */
public class PreferCMMembershipPolicy implements MembershipChangePolicy {
    private static Logger LOG = LoggerFactory.getLogger(PreferCMMembershipPolicy.class);
    /**
     * This is a flag bit tested on ExtendedUUID addresses. A member without it, or with any other
     * address type, is never treated as CM.
     */
    public static final short PREFERRED = 16;

    private boolean isCMNode(Address addr) {
        if (addr instanceof ExtendedUUID) {
            return ((ExtendedUUID) addr).isFlagSet(PREFERRED);
        }
        return false;
    }

    private void addAllCM(Membership membership, Collection<Address> addrs) {
        for (Address addr : addrs) {
            if (isCMNode(addr)) {
                membership.add(addr);
            }
        }
    }

    private void printAll(String heading, Collection<Address> addrs) {
        LOG.debug(heading);
        for (Address addr : addrs) {
            LOG.debug(" address {} : {}", addr.getClass().getSimpleName(), addr);
        }
    }

    @Override
    public List<Address> getNewMembership(Collection<Address> current_members, Collection<Address> joiners,
            Collection<Address> leavers, Collection<Address> suspects) {

        LOG.debug("getNewMembership");
        printAll("current members:", current_members);
        printAll("joiners:", joiners);
        printAll("leavers:", leavers);
        printAll("suspects:", suspects);

        // Membership skips addresses it already holds, so adding all members after the CM ones
        // keeps CM nodes at the front without duplicates. The first member of a JGroups view acts
        // as coordinator.
        Membership retval = new Membership();

        // All CM first
        addAllCM(retval, current_members);
        addAllCM(retval, joiners);

        // then the other members
        retval.add(current_members);
        retval.add(joiners);
        // Leavers and suspects are removed after everything is added, so they are dropped even if
        // they carry the CM flag.
        retval.remove(leavers);
        retval.remove(suspects);
        printAll("new membership:", retval.getMembers());
        return retval.getMembers();

    }

    /**
     * Merge subgroups
     */
    @Override
    public List<Address> getNewMembership(Collection<Collection<Address>> subviews) {
        ArrayList<Collection<Address>> aSubviews = new ArrayList<>(subviews);
        // Strict greater-than keeps the first subview on a tie. With only empty subviews, iLargest
        // stays 0.
        int sLargest = 0;
        int iLargest = 0;
        for (int i = 0; i < aSubviews.size(); i++) {
            int size = aSubviews.get(i).size();
            if (size > sLargest) {
                sLargest = size;
                iLargest = i;
            }
        }

        Membership mbrs = new Membership();

        // CM members of the largest subview first
        if (iLargest < aSubviews.size())
            addAllCM(mbrs, aSubviews.get(iLargest));

        // then CM members of the other subviews
        for (int i = 0; i < aSubviews.size(); i++) {
            if (i != iLargest)
                addAllCM(mbrs, aSubviews.get(i));
        }

        // Then all remaining members
        for (int i = 0; i < aSubviews.size(); i++) {
            mbrs.add(aSubviews.get(i));
        }
        return mbrs.getMembers();
    }

}
