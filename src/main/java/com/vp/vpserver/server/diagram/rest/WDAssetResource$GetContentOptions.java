/*
 * Mutable holder for content options: an allowIfPublic flag that starts as true, an export
 * session, and two area limits that stay null until set. Each field has a plain setter and getter,
 * and the constructor is package-private.
 */
package com.vp.vpserver.server.diagram.rest;

/**
 * Options
 */
public class WDAssetResource$GetContentOptions
{
  private boolean allowIfPublic = true;

  private String exportSession;

  private Long maxArea;

  private Long aniMaxArea;

  WDAssetResource$GetContentOptions()
  {
  }

  public void setAllowIfPublic(boolean allowIfPublic)
  {
    this.allowIfPublic = allowIfPublic;
  }

  public boolean isAllowIfPublic()
  {
    return allowIfPublic;
  }

  public void setExportSession(String exportSession)
  {
    this.exportSession = exportSession;
  }

  public String getExportSession()
  {
    return exportSession;
  }

  public void setMaxArea(Long maxArea)
  {
    this.maxArea = maxArea;
  }

  public Long getMaxArea()
  {
    return maxArea;
  }

  public void setAniMaxArea(Long aniMaxArea)
  {
    this.aniMaxArea = aniMaxArea;
  }

  public Long getAniMaxArea()
  {
    return aniMaxArea;
  }
}
