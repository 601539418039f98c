package com.vp.vpserver.server.diagram.rest;

import com.vp.vpserver.server.model.WebAsset;

/**
 * Read-only view of the WebAsset given to $return. Every getter dereferences that asset, so
 * $return must be called before any of them.
 */
class WDAssetResource$UpdateAssetReturnObject
{
  private WebAsset asset;

  public void $return(WebAsset asset)
  {
    this.asset = asset;
  }
  
  public String getName()
  {
    return this.asset.getName();
  }

  public long getLastModified()
  {
    return this.asset.getLastModified();
  }

  public String getType()
  {
    return this.asset.getType();
  }

  public String getSource()
  {
    return this.asset.getSource();
  }

  public String getSourceId()
  {
    return this.asset.getSourceId();
  }

  public String getContentType()
  {
    return this.asset.getContentType();
  }

  /**
   * The three kind checks use only the asset's content type.
   */
  public boolean isDocument()
  {
    return WDAssetResource.isDocument(this.asset.getContentType());
  }

  public boolean isPresentation()
  {
    return WDAssetResource.isPresentation(this.asset.getContentType());
  }

  public boolean isSpreadsheet()
  {
    return WDAssetResource.isSpreadsheet(this.asset.getContentType());
  }
}
