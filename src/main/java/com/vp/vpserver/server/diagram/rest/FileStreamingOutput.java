/*
 * Streams a file's bytes into a JAX-RS response body by opening a FileInputStream and copying it
 * with FileCopier. Any failure while opening or copying is rethrown as WebApplicationException.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import lib.io.FileCopier;

class FileStreamingOutput implements StreamingOutput
{
  final WDAssetResource this$0;
  
  final File file;
  
  FileStreamingOutput(WDAssetResource this$0, File file)
  {
    this.this$0 = this$0;
    
    this.file = file;
  }
  
  public void write(OutputStream out) throws IOException, WebApplicationException
  {
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);
      FileCopier.copy(fis, out);
    }
    catch (Exception e)
    {
      throw new WebApplicationException(e);
    }
    finally
    {
      // fis stays null if opening failed, so close is skipped; an IOException from close
      // propagates unwrapped.
      if (fis != null)
        fis.close();
    }
  }
}
