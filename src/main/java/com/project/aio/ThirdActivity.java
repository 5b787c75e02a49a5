package com.project.aio;

/** The VOD catalogue; CatalogActivity closes it on devices without the VOD section. */
public class ThirdActivity extends CatalogActivity {

  @Override
  protected int layoutResource() {
    return R.layout.activity_catalog;
  }

  @Override
  protected CatalogRepository.Section catalogSection() {
    return CatalogRepository.Section.VOD;
  }
}
