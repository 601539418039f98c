/*
 * FileResponseHandler for one fixed file that is always sent inline, never as an attachment, under
 * the given name. Resetting the response and setting cache headers do nothing here. The content
 * type comes from inherited logic, because it isn't overridden.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.report.FileResponseHandler;

class NamedFileResponder extends FileResponseHandler
{
  final WDAssetResource this$0;
  
  final File file;
  
  final String attachmentName;
  
  NamedFileResponder(WDAssetResource this$0, File file, String attachmentName)
  {
    this.this$0 = this$0;
    
    this.file = file;
    this.attachmentName = attachmentName;
  }
  
  @Override
  protected void resetResponse(HttpServletResponse response)
  {
  }
  
  @Override
  protected File getFile(HttpServletRequest request) throws IllegalArgumentException
  {
    return file;
  }
  
  @Override
  protected boolean isAttachment(HttpServletRequest request, String file)
  {
    // Returns false for every request and file argument.
    return false;
  }
  
  @Override
  protected String getAttachmentName(HttpServletRequest request, File file)
  {
    return attachmentName;
  }
  
  @Override
  public void setCacheHeaders(HttpServletResponse response, long cacheDuration)
  {
  }
}
