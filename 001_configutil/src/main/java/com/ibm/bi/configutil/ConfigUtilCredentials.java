package com.ibm.bi.configutil;

/**
 * Checks credentials against the requirements an installation has for them.
 */
public class ConfigUtilCredentials
{
    /** the shortest password Windows accepts when its complexity requirements are on */
    private static final int WINDOWS_MIN_LENGTH = 6;

    /**
     * Checks a password against the Windows password complexity requirements: at least six
     * characters, from at least three of the four kinds upper case letters, lower case letters,
     * digits and other characters.
     * 
     * @param password
     * @return true if the password meets the requirements
     */
    public boolean validateWindowsCredReq(String password)
    {
        if (password == null || password.length() < WINDOWS_MIN_LENGTH)
        {
            ConfigUtilLog.log("The password is shorter than " + WINDOWS_MIN_LENGTH + " characters.");
            return false;
        }

        boolean upper = false, lower = false, digit = false, other = false;
        for (char c : password.toCharArray())
        {
            if (Character.isUpperCase(c))
                upper = true;
            else if (Character.isLowerCase(c))
                lower = true;
            else if (Character.isDigit(c))
                digit = true;
            else
                other = true;
        }

        int kinds = (upper ? 1 : 0) + (lower ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        if (kinds < 3)
        {
            ConfigUtilLog.log("The password has characters of " + kinds
                    + " kinds; upper case letters, lower case letters, digits and other characters, three of them are required.");
            return false;
        }
        return true;
    }
}
