package com.vp.vpserver.server.diagram.rest;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import core.log.Log2;

/**
 * Reads the first image's size, metadata and format without decoding its pixels. The reader stays
 * bound to the stream so that image can be read later.
 */
class WDAssetResource$ResizeImageRunnable$ImageInfo
{
  final WDAssetResource$ResizeImageRunnable this$1;

  final ImageReader reader;

  final int width;

  final int height;

  final IIOMetadata metadata;

  final String formatName;

  WDAssetResource$ResizeImageRunnable$ImageInfo(WDAssetResource$ResizeImageRunnable this$1, File file)
  {
    this.this$1 = this$1;
    ImageReader reader = null;
    // These defaults remain when the file is unreadable or no reader fits it. Callers test
    // formatName for null.
    int width = -1;
    int height = -1;
    IIOMetadata imageMetadata = null;
    String formatName = null;
    try
    {
      final ImageInputStream iis = ImageIO.createImageInputStream(file);
      final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
      if (readers.hasNext())
      {
        reader = readers.next();
        reader.setInput(iis);
        width = reader.getWidth(0);
        height = reader.getHeight(0);
        imageMetadata = reader.getImageMetadata(0);
        formatName = reader.getFormatName();
      }
    }
    catch (IOException e)
    {
      Log2.logException(e);
    }
    this.reader = reader;
    this.width = width;
    this.height = height;
    this.metadata = imageMetadata;
    this.formatName = formatName;
  }
}
