/*
 * Runnable that passes when a non-null session verifies through JwtTokens.verifyToken with a
 * non-null result. Otherwise it falls back to this$0.validateAndGetUserInfoId.
 */
package com.vp.vpserver.server.diagram.rest;

import app.project.JwtTokens;

class SessionCheckTask implements Runnable
{
  final WDAssetResource this$0;

  final String session;

  SessionCheckTask(WDAssetResource this$0, String session)
  {
    this.this$0 = this$0;

    this.session = session;
  }

  public void run()
  {
    boolean haveToken = false;
    if (session != null)
    {
      haveToken = JwtTokens.verifyToken(session) != null;
    }
    // A null session and a failed verification both take this path.
    if (!haveToken)
    {
      this$0.validateAndGetUserInfoId();
    }
  }
}
