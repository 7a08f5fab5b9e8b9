/*
 * Holds per-connection session state: the session data, an authenticated flag and an SNI name, all
 * cleared by reset.
 */
package com.selrovel.protocol.connection;

import com.alibaba.wukong.auth.LwsSessionData;

public class SessionContext {
  private LwsSessionData session;
  private boolean authed;
  private String sni;

  public void reset() {
    this.session = null;
    this.authed = false;
    this.sni = null;
  }

  public String getSni() {
    return sni;
  }

  public void setSni(final String sni) {
    this.sni = sni;
  }

  public LwsSessionData getSessionData() {
    return session;
  }

  public void setSessionData(final LwsSessionData session) {
    this.session = session;
  }

  public boolean isAuthed() {
    return authed;
  }

  public void setAuthed(final boolean authed) {
    // The flag is stored only when session data exists with version 1 or above and is otherwise
    // forced false, so setSessionData must come before setAuthed(true).
    if (this.session != null && this.session.getVersion() >= 1) {
      this.authed = authed;
    } else {
      this.authed = false;
    }
  }
}
