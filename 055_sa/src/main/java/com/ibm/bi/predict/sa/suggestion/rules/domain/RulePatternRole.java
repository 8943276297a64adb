/*
 * One requirement inside a RulePattern: a role, the field type its slots must have, the exact
 * number of slots, and a rule for how many data items each slot may hold. RulePattern applies the
 * data item rule only to response roles.
 */
package com.ibm.bi.predict.sa.suggestion.rules.domain;

import com.ibm.bi.predict.types.RoleType;

import java.util.function.IntPredicate;

public class RulePatternRole {

    /**
     * An alternative to the default rule, accepting any slot that holds at least one data item.
     */
    public static final IntPredicate oneOrMore = count -> count >= 1;

    private final RoleType roleType;
    private final RuleFieldType fieldType;
    private int count;
    private IntPredicate numDataItemsAllowed;

    public RulePatternRole(RoleType roleType, RuleFieldType fieldType, int count) {
        // By default each slot must hold exactly one data item.
        this(roleType, fieldType, count, cnt -> cnt == 1);
    }

    public RulePatternRole(RoleType roleType,
                           RuleFieldType fieldType,
                           int count,
                           IntPredicate numDataItemsAllowed) {
        this.roleType = roleType;
        this.fieldType = fieldType;
        this.count = count;
        this.numDataItemsAllowed = numDataItemsAllowed;
    }

    public RoleType roleType() {
        return roleType;
    }

    public RuleFieldType fieldType() {
        return fieldType;
    }

    public int count() {
        return count;
    }

    /**
     * The argument is the number of data items in one slot, not the role's slot count field.
     */
    public boolean validNumDataItems(int count) {
        return numDataItemsAllowed.test(count);
    }

    @Override
    public String toString() {
        return String.format("role: %s, type: %s, count: %d",
                             roleType,
                             fieldType,
                             count);
    }

}
