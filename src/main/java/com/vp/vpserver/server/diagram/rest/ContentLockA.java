/*
 * Lock keyed by an asset id, adding nothing to GetContentLock.
 */
package com.vp.vpserver.server.diagram.rest;

final class ContentLockA extends GetContentLock
{
  ContentLockA(String assetId)
  {
    super(assetId);
  }
}
