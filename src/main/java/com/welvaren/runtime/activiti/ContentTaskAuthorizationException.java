/*
 * Unchecked exception for a content authorization failure that records the account involved, both
 * in its message and in a field that callers can read or replace.
 */
package com.welvaren.runtime.activiti;

public class ContentTaskAuthorizationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private String account;

  public ContentTaskAuthorizationException(String account) {
    super("Content authorization exception using account "+account);
    this.account = account;
  }

  public ContentTaskAuthorizationException(Throwable cause, String account) {
    super("Content authorization exception using account "+account, cause);
    this.account = account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getAccount() {
    return account;
  }
}
