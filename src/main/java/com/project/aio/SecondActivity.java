/*
 * Points the shared catalogue screen at the catalog layout and the repository's IPTV section.
 */
package com.project.aio;

/** The IPTV catalogue. */
public class SecondActivity extends CatalogActivity {

  @Override
  protected int layoutResource() {
    return R.layout.activity_catalog;
  }

  @Override
  protected CatalogRepository.Section catalogSection() {
    return CatalogRepository.Section.IPTV;
  }
}
