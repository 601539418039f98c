package com.vp.vpserver.server.diagram.rest;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import lib.io.FileCopier;
import core.log.Log2;

/**
 * Copies sourceFile to targetFile, shrinking the image first when its pixel area is over the limit
 * in options. GIFs use aniMaxArea and all other images use maxArea. A null limit always means a
 * plain copy.
 */
class WDAssetResource$ResizeImageRunnable implements Runnable
{
  private final String imageName;
  private final File sourceFile;
  private final File targetFile;
  private final WDAssetResource$GetContentOptions options;

  public WDAssetResource$ResizeImageRunnable(String imageName, File sourceFile, File targetFile, WDAssetResource$GetContentOptions options)
  {
    this.imageName = imageName;
    this.sourceFile = sourceFile;
    this.targetFile = targetFile;
    this.options = options;
  }

  /**
   * Lines are joined with no separator, so line breaks are lost.
   */
  private StringBuilder readLines(final InputStream inputStream) throws IOException
  {
    final StringBuilder text = new StringBuilder();
    final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
    String s;
    while ((s = br.readLine()) != null)
    {
      text.append(s);
    }
    return text;
  }

  private void resizeImage(File sourceFile, File targetFile, Long maxArea, Long aniMaxArea)
  {
    {
      final WDAssetResource$ResizeImageRunnable$ImageInfo imageInfo = new WDAssetResource$ResizeImageRunnable$ImageInfo(this, sourceFile);
      // An unreadable file or unknown format is copied as it is rather than failing.
      if (imageInfo.formatName == null)
      {
        Log2.warn("resize unsupported image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
        FileCopier.copyFile(sourceFile, targetFile);
        return;
      }
      final int width = imageInfo.width;
      final int height = imageInfo.height;
      // A GIF is checked only against aniMaxArea and resized only by ffmpeg, never by the ImageIO
      // path, which reads image 0 only.
      if ("gif".equalsIgnoreCase(imageInfo.formatName))
      {
        if (aniMaxArea != null && width * height > aniMaxArea)
        {
          resizeGifWithFfmpeg(sourceFile, imageInfo, targetFile, maxArea, aniMaxArea);
          return;
        }
        FileCopier.copyFile(sourceFile, targetFile);
        return;
      }
      // ImageIO is tried first. convert runs only when resizeWithImageIO returned false, which
      // happens only after an IOException.
      if (maxArea != null && width * height > maxArea)
      {
        if (resizeWithImageIO(sourceFile, imageInfo, targetFile, maxArea, aniMaxArea))
          return;
        resizeWithConvert(sourceFile, imageInfo, targetFile, maxArea, aniMaxArea);
        return;
      }
      FileCopier.copyFile(sourceFile, targetFile);
    }
  }

  private void resizeGifWithFfmpeg(File sourceFile, WDAssetResource$ResizeImageRunnable$ImageInfo imageInfo, File targetFile, Long maxArea, Long aniMaxArea)
  {
    try
    {
      final int width = imageInfo.width;
      final int height = imageInfo.height;
      // This scale factor keeps the aspect ratio and brings the area down to the limit. For
      // example, 1000x800 with aniMaxArea 200000 gives sf 0.5, so the output is 500x400.
      final double sf = Math.sqrt(aniMaxArea) / Math.sqrt(width * height);
      final int dw = (int) Math.round(width * sf);
      final int dh = (int) Math.round(height * sf);
      final ProcessBuilder pb = new ProcessBuilder();
      pb.command("ffmpeg", "-i", sourceFile.getAbsolutePath(), "-f", "gif", "-y", "-vf", "scale=" + dw + ":" + dh, targetFile.getAbsolutePath());
      final Process process = pb.start();
      final StringBuilder output = readLines(process.getInputStream());
      final StringBuilder err = readLines(process.getErrorStream());
      // Waits at most two minutes, then destroys the process whether or not it has finished.
      process.waitFor(2, TimeUnit.MINUTES);
      process.destroy();
      if (output.length() > 0)
      {
        Log2.error(output.toString());
      }
      if (err.length() > 0)
      {
        Log2.warn("tool resize gif " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea + " " + err.toString());
      }
    }
    catch (Exception e)
    {
      Log2.error("tool resize gif " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
      Log2.logException(e);
    }
  }

  private boolean resizeWithImageIO(File sourceFile, WDAssetResource$ResizeImageRunnable$ImageInfo imageInfo, File targetFile, Long maxArea, Long aniMaxArea)
  {
    try
    {
      final ImageReader reader = imageInfo.reader;
      final int width = imageInfo.width;
      final int height = imageInfo.height;
      final IIOMetadata metadata = imageInfo.metadata;
      final String formatName = imageInfo.formatName;

      // Keeps every n-th pixel in each direction, where n is the floor of the linear ratio. For
      // example, 4000x3000 with maxArea 3000000 gives floor(3464/1732) = 2, so the output is
      // 2000x1500.
      final int subsampling = (int) Math.floor(Math.sqrt(width * height) / Math.sqrt(maxArea));

      // The caller only gets here when the area is over maxArea, so n is at least 1. Any ratio
      // below 2 floors to 1 and the file is copied at full size.
      if (subsampling == 1)
      {
        FileCopier.copyFile(sourceFile, targetFile);
        return true;
      }

      final ImageReadParam param = new ImageReadParam();
      param.setSourceSubsampling(subsampling, subsampling, 0, 0);
      final BufferedImage image = reader.read(0, param);
      FileOutputStream fos = null;
      try
      {
        fos = new FileOutputStream(targetFile);
        final ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
        // Writes the result back in the source's own format and keeps its metadata.
        final ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
        writer.setOutput(ios);
        writer.write(null, new IIOImage(image, null, metadata), null);
        writer.dispose();
        return true;
      }
      finally
      {
        if (fos != null)
          fos.close();
      }
    }
    catch (IOException e)
    {
      Log2.error("standard resize image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
      Log2.logException(e);
    }
    // Reached only after an IOException, and it sends the caller on to convert.
    return false;
  }

  private void resizeWithConvert(File sourceFile, WDAssetResource$ResizeImageRunnable$ImageInfo imageInfo, File targetFile, Long maxArea, Long aniMaxArea)
  {
    try
    {
      final int width = imageInfo.width;
      final int height = imageInfo.height;
      // Uses the same area-preserving scale as the GIF path, but with maxArea.
      final double sf = Math.sqrt(maxArea) / Math.sqrt(width * height);
      final int dw = (int) Math.round(width * sf);
      final int dh = (int) Math.round(height * sf);
      final ProcessBuilder pb = new ProcessBuilder();
      // ImageMagick fits the image inside the dw x dh box and keeps its aspect ratio.
      pb.command("convert", sourceFile.getAbsolutePath(), "-resize", dw + "x" + dh, targetFile.getAbsolutePath());
      final Process process = pb.start();
      final StringBuilder output = readLines(process.getInputStream());
      final StringBuilder err = readLines(process.getErrorStream());
      process.waitFor(2, TimeUnit.MINUTES);
      process.destroy();
      if (output.length() > 0)
      {
        Log2.error(output.toString());
      }
      if (err.length() > 0)
      {
        Log2.warn("tool resize image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea + " " + err.toString());
      }
    }
    catch (Exception e)
    {
      Log2.error("tool resize image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
      Log2.logException(e);
    }
  }

  public void run()
  {
    resizeImage(sourceFile, targetFile, options.getMaxArea(), options.getAniMaxArea());
  }
}
