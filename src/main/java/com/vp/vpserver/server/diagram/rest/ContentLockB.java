/*
 * Lock keyed by an asset id, adding nothing to GetContentLock.
 */
package com.vp.vpserver.server.diagram.rest;

final class ContentLockB extends GetContentLock
{
  ContentLockB(String assetId)
  {
    super(assetId);
  }
}
