/*
 * Background thread that deletes expired files listed in WDAssetResource.cleanupFiles, sweeping
 * every 20 minutes while that list is non-empty. Every read and change of the list is guarded by
 * WDAssetResource.cleanupMonitor. Once no entries remain, the thread clears
 * WDAssetResource.cleanupThread and exits.
 */
package com.vp.vpserver.server.diagram.rest;

import core.log.Log2;

final class CleanupThread extends Thread
{
  private boolean hasPendingCleanup()
  {
    synchronized (WDAssetResource.cleanupMonitor)
    {
      return !WDAssetResource.cleanupFiles.isEmpty();
    }
  }

  @Override
  public void run()
  {
    // The check happens before the first sleep, so a thread started with an empty list exits at
    // once.
    while (hasPendingCleanup())
    {
      try
      {
        // 20 minutes
        sleep(20 * 60 * 1000L);
      }
      catch (InterruptedException e)
      {
        // An interrupt only cuts the wait short; the sweep below still runs.
        Log2.logException(e);
      }
      synchronized (WDAssetResource.cleanupMonitor)
      {
        long currentTime = System.currentTimeMillis();
        // Walking from the end keeps remove(index) from shifting entries that are not yet visited.
        for (int index = WDAssetResource.cleanupFiles.size() - 1; index >= 0; index--)
        {
          final CleanupFileInfo info = (CleanupFileInfo) WDAssetResource.cleanupFiles.get(index);
          if (currentTime > info.getExpire())
          {
            // The entry is dropped before the delete is tried, so a failed delete is logged but
            // never retried.
            WDAssetResource.cleanupFiles.remove(index);
            try
            {
              info.getFile().delete();
            }
            catch (Exception e)
            {
              Log2.logException(e);
            }
          }
        }
        if (!hasPendingCleanup())
          WDAssetResource.cleanupThread = null;
      }
    }
  }
}
