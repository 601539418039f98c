/*
 * Wraps one call to JwtTokens.verifyAssetToken with a fixed key and value as a Runnable, so the
 * check runs whenever the task is executed.
 */
package com.vp.vpserver.server.diagram.rest;

import app.project.JwtTokens;

class AssetTokenVerifyTask implements Runnable
{
  final WDAssetResource this$0;

  final String key;

  final String value;

  AssetTokenVerifyTask(WDAssetResource this$0, String key, String value)
  {
    this.this$0 = this$0;

    this.key = key;
    this.value = value;
  }

  public void run()
  {
    JwtTokens.verifyAssetToken(key, value);
  }
}
