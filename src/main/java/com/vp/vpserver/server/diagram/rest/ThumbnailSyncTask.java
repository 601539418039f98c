/*
 * Task that converts an asset file with MultipartConverter.convertFile and writes the returned
 * bytes into an icon file. A failure in conversion, opening or copying is logged with the asset's
 * path rather than thrown, so the running thread never sees it.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.publish.MultipartConverter;

import lib.io.FileCopier;
import core.log.Log2;

final class ThumbnailSyncTask implements Runnable
{
  final String assetId;
  final File assetFile;
  final String assetContentType;
  final File iconFile;

  ThumbnailSyncTask(String assetId, File assetFile, String assetContentType, File iconFile)
  {
    this.assetId = assetId;
    this.assetFile = assetFile;
    this.assetContentType = assetContentType;
    this.iconFile = iconFile;
  }

  @Override
  public void run()
  {
    try
    {
      byte[] data = MultipartConverter.convertFile(assetId, assetFile, assetContentType);
      // Opened only after conversion succeeds, so a failed conversion leaves any existing icon
      // file untouched.
      final OutputStream iconOutput = new FileOutputStream(iconFile);
      try
      {
        InputStream dataInput = new ByteArrayInputStream(data);
        FileCopier.copy(dataInput, iconOutput);
      }
      finally
      {
        // Closed even when the copy fails, in which case the icon file may be left partly written.
        iconOutput.close();
      }
    }
    catch (Exception e)
    {
      Log2.error("Failed on synchronize thumbnail from office-document to its 'webdiagram': " + assetFile.getAbsolutePath());
      Log2.logException(e);
    }
  }
}
