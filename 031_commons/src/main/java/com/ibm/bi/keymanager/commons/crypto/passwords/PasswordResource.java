package com.ibm.bi.keymanager.commons.crypto.passwords;

import static com.ibm.bi.keymanager.commons.crypto.passwords.Util.maskCharArrayContent;
import static com.ibm.bi.keymanager.commons.crypto.passwords.Util.maskStringContent;

/**
 * Defines a wrapper around passwords' information so that it's held in memory in several forms and can be
 * masked upon object closing.
 */
public class PasswordResource implements AutoCloseable {

  private final String password;
  private final char[] passwordAsChar;

  public PasswordResource(String password) {
    this.password = password;
    this.passwordAsChar = password.toCharArray();
  }

  public PasswordResource(char[] password) {
    this.passwordAsChar = password;
    this.password =  new String(password);
  }

  public String getPassword() {
    return password;
  }

  public char[] getPasswordAsChars() {
    return passwordAsChar;
  }

  @Override
  public void close() throws Exception {
    maskStringContent(password);
    maskCharArrayContent(passwordAsChar);
  }
}
