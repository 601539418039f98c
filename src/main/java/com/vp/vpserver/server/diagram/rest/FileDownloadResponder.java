/*
 * Serves one fixed file through FileResponseHandler. The request plays no part in choosing the
 * file; the content type, attachment flag and name come from the constructor. Resetting the
 * response and setting cache headers are no-ops, so this handler changes neither.
 */
package com.vp.vpserver.server.diagram.rest;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.report.FileResponseHandler;

final class FileDownloadResponder extends FileResponseHandler
{
  final File file;
  final String contentType;
  final boolean attachment;
  final String attachmentName;
  final String defaultAttachmentName;

  FileDownloadResponder(File file, String contentType, boolean attachment, String attachmentName, String defaultAttachmentName)
  {
    this.file = file;
    this.contentType = contentType;
    this.attachment = attachment;
    this.attachmentName = attachmentName;
    this.defaultAttachmentName = defaultAttachmentName;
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
  protected String getContentType(HttpServletRequest request, File file)
  {
    // A null contentType falls back to the inherited lookup for the file.
    return contentType != null ? contentType : super.getContentType(request, file);
  }

  @Override
  protected boolean isAttachment(HttpServletRequest request, String file)
  {
    // The same flag is returned for every request, whatever file name is passed.
    return attachment;
  }

  @Override
  protected String getAttachmentName(HttpServletRequest request, File file)
  {
    // attachmentName wins when set; otherwise defaultAttachmentName is used, which may itself be
    // null.
    return attachmentName != null ? attachmentName : defaultAttachmentName;
  }

  @Override
  public void setCacheHeaders(HttpServletResponse response, long cacheDuration)
  {

  }
}
